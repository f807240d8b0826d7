package com.lanvinix.marketpulse.v6.server

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.absolutePadding
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.components.Ic
import com.lanvinix.marketpulse.ui.components.Icon
import com.lanvinix.marketpulse.ui.components.VoiceRow
import com.lanvinix.marketpulse.ui.components.hatched
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.vz
import com.lanvinix.marketpulse.util.Fa
import com.lanvinix.marketpulse.v6.HSpace
import com.lanvinix.marketpulse.v6.TgC
import com.lanvinix.marketpulse.v6.TgIcon
import com.lanvinix.marketpulse.v6.TgIcons
import com.lanvinix.marketpulse.v6.press
import com.lanvinix.marketpulse.v6.tg
import com.lanvinix.marketpulse.v6.tr
import kotlinx.coroutines.launch

// =====================================================================================
// Outbox UI surfaces: send-state and upload affordances for outgoing (staged) messages.
// =====================================================================================

/** Outgoing-bubble "still sending" glyph — a small analog clock drawn with Canvas so the
 *  two hands sweep continuously (minute fast, hour slow). */
@Composable
fun SendingClock(color: Color, modifier: Modifier = Modifier, size: Dp = 13.dp) {
    val t = rememberInfiniteTransition(label = "sending-clock")
    val minute by t.animateFloat(0f, 360f, infiniteRepeatable(tween(1400, easing = LinearEasing)), label = "minute")
    // The hour hand takes 5600 ms per turn, four times the minute hand's 1400 ms.
    val hour by t.animateFloat(0f, 360f, infiniteRepeatable(tween(5600, easing = LinearEasing)), label = "hour")
    Canvas(modifier.size(size)) {
        val sw = 1.1.dp.toPx()
        // Subtracting half the stroke width keeps the dial's stroke inside the canvas bounds
        // instead of being cut at the edge.
        val r = this.size.minDimension / 2f - sw / 2f
        val c = Offset(center.x, center.y)
        drawCircle(color, radius = r, center = c, style = Stroke(width = sw)) // dial
        // minute hand: rotation about the hub
        rotate(minute, c) {
            // The minute hand starts pointing up at 0.62 of the radius.
            drawLine(color, c, Offset(center.x, center.y - r * 0.62f), sw, StrokeCap.Round)
        }
        // hour hand: rotation about the hub
        rotate(hour, c) {
            // The hour hand starts pointing right and is shorter (0.42 of the radius), so the two
            // hands begin 90° apart.
            drawLine(color, c, Offset(center.x + r * 0.42f, center.y), sw, StrokeCap.Round)
        }
    }
}

/** Outgoing-bubble "this send failed" glyph — a red circle with a white `!`:
 *  a short vertical bar plus a detached dot, drawn over a solid red disc. */
@Composable
fun SendFailedMark(modifier: Modifier = Modifier, size: Dp = 15.dp) {
    Canvas(modifier.size(size)) {
        drawCircle(Pal.red, radius = this.size.minDimension / 2f, center = Offset(center.x, center.y))
        // The bar thickness scales with the glyph, so at 15dp it is about 2.1dp.
        val bar = 0.14f * this.size.minDimension       // short, round-capped bar
        // The bar spans 24% to 58% of the height, leaving a gap above the dot at 75%.
        val top = this.size.height * 0.24f
        val bottom = this.size.height * 0.58f
        drawLine(Color.White, Offset(center.x, top), Offset(center.x, bottom), bar, StrokeCap.Round)
        drawCircle(Color.White, radius = bar * 0.62f, center = Offset(center.x, this.size.height * 0.75f))
    }
}

/** A translucent circle with a ring that fills as the upload progresses (0…1), and a tap-to-cancel
 *  action; flips to a ↻ tap-to-retry glyph on failure. [progress] may be negative to mean "indeterminate". */
@Composable
fun UploadRing(progress: Float, failed: Boolean, onCancel: () -> Unit, onRetry: () -> Unit, modifier: Modifier = Modifier, size: Dp = 48.dp, fill: Color = Color(0x8C000000), ring: Color = Color.White) {
    // Slow rotation of the partial sweep while in flight (~1.8 s per revolution).
    val spin by rememberInfiniteTransition(label = "upload-ring").animateFloat(
        0f, 360f, infiniteRepeatable(tween(1800, easing = LinearEasing)), label = "spin"
    )
    // Negative progress means indeterminate and draws a fixed 0.28 arc (about 101°) that only
    // spins. Known progress is clamped to at least 0.03, so a just-started upload still shows a
    // visible sliver. For example, 0.5 gives a 180° sweep.
    val target = (if (progress < 0f) 0.28f else progress.coerceIn(0.03f, 1f)) * 360f
    val sweep by animateFloatAsState(target, animationSpec = tween(220), label = "sweep")
    Box(
        modifier.size(size).clip(CircleShape).background(fill)
            .press(onClick = { if (failed) onRetry() else onCancel() }),
        contentAlignment = Alignment.Center,
    ) {
        if (failed) {
            // In the failed state the refresh glyph replaces the arc, and a tap routes to onRetry
            // instead of onCancel.
            TgIcon(TgIcons.refresh, ring, size * 0.5f)
        } else {
            Canvas(Modifier.size(size)) {
                val sw = 2.4.dp.toPx()
                // The inset is half the stroke plus 4dp, so the round-capped arc stays inside the
                // clipped circle.
                val pad = sw / 2f + 4.dp.toPx()
                // Compose measures 0° at three o'clock, so subtracting 90 starts the sweep at
                // twelve o'clock before the spin offset is added.
                drawArc(
                    ring, startAngle = spin - 90f, sweepAngle = sweep, useCenter = false,
                    topLeft = Offset(pad, pad), size = Size(this.size.width - 2 * pad, this.size.height - 2 * pad),
                    style = Stroke(width = sw, cap = StrokeCap.Round),
                )
                // Each arm of the cancel X reaches 17% of the canvas from the centre along both
                // axes.
                val s = (this.size.minDimension * 0.17f)
                val c = Offset(center.x, center.y)
                drawLine(ring, Offset(c.x - s, c.y - s), Offset(c.x + s, c.y + s), 2.dp.toPx(), StrokeCap.Round)
                drawLine(ring, Offset(c.x + s, c.y - s), Offset(c.x - s, c.y + s), 2.dp.toPx(), StrokeCap.Round)
            }
        }
    }
}

/**
 * The media area of a staged outgoing item, chosen by [ChannelOutbox.Item.kind]: image, video, voice,
 * or a file row — with an upload ring while uploading or after a retryable failure.
 */
@Composable
fun OutboxMediaContent(vm: AppViewModel, item: ChannelOutbox.Item, c: Color) {
    val kind = item.kind
    val scope = rememberCoroutineScope()
    val busy = item.uploading
    // Real progress is passed only while the item is Uploading and has reported more than zero. In
    // every other case -1 is passed, which the ring treats as indeterminate.
    val prog = if (item.phase == ChannelOutbox.Phase.Uploading && item.progress > 0f) item.progress else -1f
    // The ring shows during upload, or after a failure when no media is attached and the item is
    // retryable. Otherwise the plain play or document affordance is drawn.
    val showOverlay = busy || (item.failed && item.media == null && item.retryable)
    when (kind) {
        "voice" -> Box(Modifier.padding(start = 10.dp, top = 10.dp, end = 10.dp)) {
            // The player key is derived from the item id, so each staged voice item gets its own
            // key.
            VoiceRow(vm, "chv_${item.id}", item.media?.path, item.bars, item.durationSec, c)
            if (showOverlay) Box(Modifier.matchParentSize().absolutePadding(left = 12.dp, top = 10.dp), contentAlignment = AbsoluteAlignment.TopLeft) {
                UploadRing(prog, item.failed, onCancel = { ChannelOutbox.remove(item) }, onRetry = { ChannelOutbox.retry(item) }, size = 38.dp, fill = c, ring = Pal.ink)
            } else
                Box(Modifier.matchParentSize().absolutePadding(left = 12.dp, top = 10.dp), contentAlignment = AbsoluteAlignment.TopLeft) {
                    Box(Modifier.size(38.dp).clip(CircleShape).background(c), contentAlignment = Alignment.Center) {
                        Icon(Ic.play, Modifier, 18.dp, Pal.ink)
                    }
                }
        }
        "video" -> Box(
            Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(13.dp)).background(Color(0xFF10161E)),
            contentAlignment = Alignment.Center,
        ) {
            if (showOverlay) UploadRing(prog, item.failed, onCancel = { ChannelOutbox.remove(item) }, onRetry = { ChannelOutbox.retry(item) }, size = 56.dp, fill = Color(0x99000000))
            else Box(Modifier.size(56.dp).clip(CircleShape).background(Color(0x99000000)), contentAlignment = Alignment.Center) {
                TgIcon(TgIcons.playArrowFill, Color.White, 34.dp)  // play affordance
            }
            item.durationSec?.let { d -> T(clockText(d), tg(12f, FontWeight.SemiBold, Color.White), Modifier.align(Alignment.TopStart).padding(8.dp).clip(RoundedCornerShape(8.dp)).background(Color(0x88000000)).padding(horizontal = 6.dp, vertical = 2.dp)) }
        }
        "image" -> {
            // Locally-staged image preview while uploading; tapping it opens the media.
            OutboxImage(item.preview, item.width, item.height, onOpen = { scope.launch { openOutboxLightbox(item, vm) } }, modifier = Modifier.fillMaxWidth()) {
                if (showOverlay) UploadRing(prog, item.failed, onCancel = { ChannelOutbox.remove(item) }, onRetry = { ChannelOutbox.retry(item) }, modifier = Modifier.align(Alignment.Center))
            }
        }
        else -> OutboxFileRow(item, c, showOverlay, prog)  // document row (doc icon or upload ring)
    }
}

/** A staged document row (outgoing): doc icon — or the upload ring while pending — followed by the
 *  file name and its size (or sent / total bytes while uploading). Failure / retry is the ring's own
 *  tap affordance. */
@Composable
private fun OutboxFileRow(item: ChannelOutbox.Item, c: Color, showOverlay: Boolean, prog: Float) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        if (showOverlay) UploadRing(prog, item.failed, onCancel = { ChannelOutbox.remove(item) }, onRetry = { ChannelOutbox.retry(item) }, size = 46.dp, fill = c)
        else Box(Modifier.size(46.dp).clip(CircleShape).background(c), contentAlignment = Alignment.Center) {
            TgIcon(TgIcons.descriptionFill, Color.White, 24.dp)
        }
        HSpace(12.dp)
        Column(Modifier.weight(1f)) {
            // The "file" text stands in when the item has no file name.
            T(item.fileName ?: "file", tg(15f, FontWeight.SemiBold), maxLines = 2, overflow = TextOverflow.Ellipsis)
            T(
                if (item.phase == ChannelOutbox.Phase.Uploading && item.sentBytes > 0) "${Fa.bytes(item.sentBytes)} / ${Fa.bytes(item.size)}" else Fa.bytes(item.size),
                tg(13f, color = TgC.text2),
            )
        }
    }
}

/** A staged image body (outgoing): the preview at its own aspect ratio (clamped to at least 0.8), with a
 *  hatched placeholder while no preview bitmap is available, a "Zoom" badge, and any [overlay] on top. */
@Composable
fun OutboxImage(preview: ImageBitmap?, width: Int?, height: Int?, onOpen: () -> Unit, modifier: Modifier = Modifier, overlay: @Composable BoxScope.() -> Unit = {}) {
    // Missing or non-positive dimensions fall back to 16:9, which also keeps the division away
    // from zero.
    val raw = if (width != null && height != null && width > 0 && height > 0) width.toFloat() / height else 16f / 9f
    val aspect = raw.coerceAtLeast(0.8f)
    // This is true only when the 0.8 clamp raised the aspect; the 0.01 tolerance absorbs float
    // rounding. For example, 600×1200 gives raw 0.5 and aspect 0.8, so the preview is cropped and
    // gets the scrim.
    val tall = raw < aspect - 0.01f  // aspect was clamped: crop instead of fit, and add a bottom scrim
    // Taking the preview into account, the tap is switched off while no bitmap exists.
    Box(modifier.fillMaxWidth().aspectRatio(aspect).clip(RoundedCornerShape(14.dp)).press(preview != null, onClick = onOpen), contentAlignment = Alignment.TopStart) {
        Box(Modifier.fillMaxSize().clip(RoundedCornerShape(12.dp)).border(1.dp, Pal.borderSoft, RoundedCornerShape(12.dp)), contentAlignment = Alignment.Center) {
            if (preview != null) Image(bitmap = preview, contentDescription = tr("تصویر ضمیمه", "Attached image"), contentScale = if (tall) ContentScale.Crop else ContentScale.Fit, modifier = Modifier.fillMaxSize())
            else Box(Modifier.fillMaxSize().hatched())
        }
        // Bottom gradient scrim only over cropped (tall) previews.
        if (tall) Box(Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(36.dp).background(Brush.verticalGradient(listOf(Color.Transparent, Color(0x8A000000)))))
        // Expand ("Zoom") badge in the top-end corner.
        Row(Modifier.align(Alignment.TopEnd).padding(6.dp).clip(RoundedCornerShape(99.dp)).background(Pal.scrim).padding(horizontal = 7.dp, vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Ic.fullscreen, Modifier, 11.dp, Color.White.copy(alpha = 0.9f))
            T(tr("بزرگ\u200cنمایی", "Zoom"), vz(9.5, FontWeight.SemiBold, color = Color.White.copy(alpha = 0.9f)), maxLines = 1)
        }
        // The overlay is composed last, so it draws above the preview, scrim and badge.
        overlay()
    }
}

internal fun clockText(secs: Double): String {
    // Fractional seconds are truncated and negatives clamp to 0. Minutes never roll into hours, so
    // 75.9 gives "1:15" and 3725 gives "62:05".
    val total = secs.toInt().coerceAtLeast(0)
    val m = total / 60; val s = total % 60
    return "$m:${if (s < 10) "0$s" else "$s"}"
}
