package com.lanvinix.marketpulse.v6.server

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.lanvinix.marketpulse.net.V6Channels
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.v6.L
import com.lanvinix.marketpulse.v6.latinDigits
import com.lanvinix.marketpulse.v6.press
import com.lanvinix.marketpulse.v6.tg
import com.lanvinix.marketpulse.v6.channel.FlashOverlay
import com.lanvinix.marketpulse.v6.channel.MsgTarget
import com.lanvinix.marketpulse.v6.channel.datePillColor
import com.lanvinix.marketpulse.v6.channel.msgBubble
import com.lanvinix.marketpulse.v6.channel.msgGestures

private const val LINE_EXCERPT_CPS = 30

const val SERVICE_KIND = "service"

/** Collapse whitespace, convert to Latin digits, cap at [max] code points with an ellipsis. */
private fun shorten(s: String, max: Int = LINE_EXCERPT_CPS): String {
    val t = latinDigits(s.replace(Regex("\\s+"), " ").trim())
    // Counts code points, not chars, so an emoji counts once toward the cap.
    if (t.codePointCount(0, t.length) <= max) return t
    // offsetByCodePoints keeps a surrogate pair whole at the cut. trimEnd keeps the ellipsis off a
    // trailing space. A 35-code-point text becomes its first 30 code points plus "…".
    return t.substring(0, t.offsetByCodePoints(0, max)).trimEnd() + "\u2026"
}

/** Summary of a referenced message: its kind label and/or its whitespace-collapsed text. */
fun serviceRefSummary(kind: String, text: String): String {
    val tag = when (kind) {
        "image" -> L.t("عکس", "Photo")
        "video" -> L.t("ویدیو", "Video")
        "voice" -> L.t("ویس", "Voice")
        "file" -> L.t("فایل", "File")
        else -> null
    }
    val t = text.replace(Regex("\\s+"), " ").trim()
    return when {
        // Unknown kinds get no tag and show only the collapsed text, which may be empty.
        tag != null && t.isNotEmpty() -> "$tag · $t"
        tag != null -> tag
        else -> t
    }
}

/**
 * The sentence for a service event: a pin carrying a [summary] of its target
 * recites it (FSI/PDI isolated so BiDi keeps the span whole); anything else
 * falls back to the normalized [fallback], or `null` when that is empty.
 */
fun serviceSentence(action: String?, summary: String?, fallback: String): String? = when (action) {
    "pin" -> if (summary.isNullOrBlank()) {
        L.t("پیامی سنجاق شد", "A message was pinned")
    } else {
        val body = shorten(summary)
        // U+2068/U+2069 isolate the excerpt, so its own direction cannot reorder the quotes or the
        // surrounding label.
        L.t("پیام سنجاق شد: «\u2068$body\u2069»", "Message pinned: “\u2068$body\u2069”")
    }
    else -> latinDigits(fallback.replace(Regex("\\s+"), " ").trim()).ifEmpty { null }
}

/** The text shown for a service preview — same vocabulary as [ServiceLine]. */
fun servicePreviewText(p: V6Channels.Preview): String {
    val svc = p.service
    val summary = svc?.ref
        ?.takeIf { !it.deleted }
        ?.let { serviceRefSummary(it.kind, it.text) }
    // Falls back to the raw preview text when the sentence is null, i.e. when the normalized text
    // is empty.
    return serviceSentence(svc?.action, summary, p.text) ?: p.text
}

/**
 * The centered capsule for a service event: a pill tinted with the date-pill
 * colour, tappable when [onTap] is set, with the flash overlay and the message
 * gestures of [target].
 */
@Composable fun ServiceLine(
    text: String,
    target: MsgTarget,
    flashKey: Long?,
    flashColor: Color,
    onTap: (() -> Unit)?,
    onOpenMenu: (Offset?) -> Unit,
) {
    // Gestures sit on the full-width row, so a long press works beside the pill too.
    Box(Modifier.fillMaxWidth().msgGestures(target, onOpenMenu = onOpenMenu)) {
        // Drawn before the inner box, so the flash sits beneath the pill.
        FlashOverlay(flashKey, flashColor)
        Box(Modifier.fillMaxWidth().padding(horizontal = 40.dp, vertical = 5.dp), contentAlignment = Alignment.Center) {
            T(
                text,
                modifier = Modifier.msgBubble(target).clip(RoundedCornerShape(14.dp))
                    .background(datePillColor)
                    .then(onTap?.let { Modifier.press(onClick = it) } ?: Modifier)
                    .padding(horizontal = 12.dp, vertical = 4.dp),
                style = tg(13.5f, FontWeight.SemiBold, Color.White, 19f)
                    .copy(textAlign = TextAlign.Center, textDirection = TextDirection.Content),
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
