package com.lanvinix.marketpulse.v6

import android.net.Uri
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanvinix.marketpulse.R
import com.lanvinix.marketpulse.net.ImageCache
import com.lanvinix.marketpulse.ui.components.UriImage
import com.lanvinix.marketpulse.ui.theme.FontScale
import com.lanvinix.marketpulse.ui.theme.LocalAccent
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.vazir
import com.lanvinix.marketpulse.v6.media.NowPlayingBar

/**
 * Shared Telegram-style building blocks used across the v6 screens.
 * All text scales with the app font scale.
 */

/** Telegram text style. [lineHeight] defaults to 1.4× [size]. */
fun tg(size: Float, weight: FontWeight = FontWeight.Normal, color: Color = Pal.text,
       lineHeight: Float? = null): TextStyle {
    // Both factors multiply every size below. For example, size 14 at scale 1.2 gives 16.8sp, and
    // the default line height 14 × 1.4 = 19.6 becomes 23.52sp. An explicit lineHeight is scaled
    // the same way.
    val scale = (FontScale.value * FontScale.user).toFloat()
    return TextStyle(
        color = color,
        fontSize = (size * scale).sp,
        fontWeight = weight,
        fontFamily = vazir,
        lineHeight = ((lineHeight ?: size * 1.4f) * scale).sp,
    )
}

/** Theme-aware accent (user-chosen). */
val accent: Color @Composable get() = LocalAccent.current

/** One icon, sized to [size] and tinted with [tint]. */
@Composable
fun TgIcon(
    icon: ImageVector,
    tint: Color = TgC.icon,
    size: Dp = 24.dp,
    modifier: Modifier = Modifier,
    contentDescription: String? = null,
) = Icon(icon, contentDescription, modifier.size(size), tint)

/** Tap with a ripple. */
@Composable
fun Modifier.press(enabled: Boolean = true, bounded: Boolean = true, onClick: () -> Unit): Modifier =
    clickable(
        interactionSource = remember { MutableInteractionSource() },
        indication = ripple(bounded = bounded),
        enabled = enabled,
        onClick = onClick,
    )

/** Frame of a plain list row: at least 52dp tall; a row that can't act now is dimmed. */
fun Modifier.tgRow(enabled: Boolean): Modifier = heightIn(min = 52.dp).alpha(if (enabled) 1f else 0.5f)

// ── Avatar gradient pairs
val AvatarColors: List<Pair<Color, Color>> = listOf(
    Color(0xFFFF845E).to(Color(0xFFF25C3B)),
    Color(0xFFFEBB5B).to(Color(0xFFF59E2B)),
    Color(0xFFB694F9).to(Color(0xFF8D6AF0)),
    Color(0xFF9AD164).to(Color(0xFF6CB33A)),
    Color(0xFF5BCBE3).to(Color(0xFF2AA9C9)),
    Color(0xFF5CAFFA).to(Color(0xFF2F86E6)),
    Color(0xFFFF8AAC).to(Color(0xFFEC5A86)),
)

/** A circular avatar.
 *
 * Driven by an [AvatarSpec], so only the one option that's actually shown is composed; only the
 * photo case starts an image lookup.
 */
@Composable
fun Avatar(spec: AvatarSpec, size: Dp = 54.dp, modifier: Modifier = Modifier) {
    // The caller's modifier comes first, and the size is set before the clip so the circle matches
    // the avatar exactly.
    val base = modifier.size(size).clip(CircleShape)
    when (spec) {
        is AvatarSpec.Logo -> Box(
            base.background(Color(0xFF16202C)), contentAlignment = Alignment.Center
        ) {
            // The logo fills 62% of the avatar, e.g. about 33.5dp in the default 54dp circle.
            Image(
                painter = painterResource(R.drawable.ic_logo),
                contentDescription = null,
                modifier = Modifier.size(size * 0.62f),
                contentScale = ContentScale.Fit,
            )
        }
        is AvatarSpec.Glyph -> Box(
            base.background(Brush.linearGradient(listOf(spec.c1, spec.c2))),
            contentAlignment = Alignment.Center
        ) { TgIcon(spec.icon, Color.White, size * 0.5f) }
        is AvatarSpec.LogoOn -> Box(
            base.background(Brush.linearGradient(listOf(spec.c1, spec.c2))),
            contentAlignment = Alignment.Center
        ) {
            // The logo tinted pure white on the gradient.
            Image(
                painter = painterResource(R.drawable.ic_logo),
                contentDescription = null,
                modifier = Modifier.size(size * 0.62f),
                contentScale = ContentScale.Fit,
                colorFilter = ColorFilter.tint(Color.White),
            )
        }
        is AvatarSpec.Initial -> Box(
            base.background(Brush.linearGradient(listOf(spec.c1, spec.c2))),
            contentAlignment = Alignment.Center
        ) {
            // take(1) keeps at most one character. An empty string draws nothing over the
            // gradient.
            T(spec.text.take(1), tg(size.value * 0.4f, FontWeight.Bold, Color.White))
        }
        is AvatarSpec.Photo -> {
            // Gradient + initial sit underneath; the photo is drawn on top once its URI is known.
            val appCtx = LocalContext.current
            // Keying on the path resets the URI to null when the path changes, so a previous
            // avatar's photo is never shown over the new initial.
            val uri = remember(spec.path) { mutableStateOf<Uri?>(null) }
            // The lookup restarts whenever the path changes. If it yields null, only the gradient
            // and initial stay visible.
            LaunchedEffect(spec.path) {
                uri.value = ImageCache.uriOf(appCtx, spec.path)
            }
            Box(
                base.background(Brush.linearGradient(listOf(spec.c1, spec.c2))),
                contentAlignment = Alignment.Center
            ) {
                // Order matters: the initial is drawn first so the photo, once loaded, covers it.
                // An empty text leaves just the gradient.
                T(spec.text.take(1), tg(size.value * 0.4f, FontWeight.Bold, Color.White))
                uri.value?.let { u ->
                    UriImage(u, Modifier.size(size), size / 2, ContentScale.Crop, maxEdge = 256)
                }
            }
        }
    }
}

/** Pill unread-count badge — white on accent. A `count` > 999 shows `999+`.
 *  [muted] draws the grey "muted chat" badge instead of the accent one. */
@Composable
fun UnreadBadge(
    count: Int, muted: Boolean = false, modifier: Modifier = Modifier,
    size: Dp = 22.dp, textSize: Float = 12.5f,
    horizontalPadding: Dp = 6.dp,
) {
    // A zero or negative count draws no badge at all.
    if (count <= 0) return
    // For example, 1000 shows as "999+" and 999 shows as "999".
    val label = if (count > 999) "999+" else count.toString()
    Box(
        modifier
            // `size` is the pill's minimum height and width; it grows with its digits + padding.
            .heightIn(min = size).widthIn(min = size).clip(RoundedCornerShape(50))
            .background(if (muted) TgC.badgeMuted else accent)
            .padding(horizontal = horizontalPadding),
        contentAlignment = Alignment.Center
    ) {
        // The badge's minimum size doubles as the capsule height for the label's line box.
        T(label, tg(textSize, FontWeight.Bold, Color.White), Modifier.capsuleText(size))
    }
}

/** Clamps the text's line box to the capsule height (scaled by the font scale) and centres the
 *  measured text vertically inside it. */
fun Modifier.capsuleText(height: Dp): Modifier = layout { measurable, constraints ->
    val p = measurable.measure(constraints.copy(minHeight = 0, // let the line box size to the glyphs
        maxHeight = Constraints.Infinity))                   // never clamp the digits to the capsule
    val scale = (FontScale.value * FontScale.user).toFloat()
    // The line box is capped at the capsule height, scaled by the same font factor as the text.
    // For example, a 22dp capsule at density 2 and scale 1.2 gives 52px, so a 60px line box is cut
    // to 52, while a 40px one keeps 40.
    val h = minOf(p.height, (height.toPx() * scale).toInt())
    layout(p.width, h) {
        // When the line box is taller than h, the offset is negative and the glyphs overflow
        // evenly above and below. Otherwise the offset is 0.
        p.place(0, (h - p.height) / 2)
    }
}

/** Switch visual; the caller handles toggling. */
@Composable
fun TgSwitch(on: Boolean, modifier: Modifier = Modifier) {
    val accent = LocalAccent.current
    // The track colour and the knob position share the 160ms tween, so they finish together.
    val track by animateColorAsState(if (on) accent else Pal.borderInput, tween(160), label = "sw")
    // The track is 44dp and the knob 20dp with a 3dp inset, so the knob spans 3–23dp off and
    // 21–41dp on. That leaves 3dp on either side.
    val knob by animateDpAsState(if (on) 18.dp else 0.dp, tween(160), label = "knob")
    Box(
        modifier
            .size(width = 44.dp, height = 26.dp)
            .clip(RoundedCornerShape(13.dp))
            .background(track),
        contentAlignment = Alignment.TopStart
    ) {
        // Centred vertically in the 26dp track, the 20dp knob has 3dp above and below, matching
        // its horizontal inset.
        Box(
            Modifier
                .align(Alignment.CenterStart)
                .offset(x = 3.dp + knob)
                .size(20.dp)
                .clip(CircleShape)
                .background(Color.White)
        )
    }
}

/** The rounded group card, inset 12dp horizontally. */
@Composable
fun GroupCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // The padding comes before the clip and background, so the 12dp inset stays outside the card's
    // fill.
    Column(
        modifier
            .padding(horizontal = 12.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(TgC.card),
        content = content
    )
}

/**
 * The accent-coloured group section title, with 28dp of start/end inset.
 */
@Composable
fun GroupHeader(text: String) {
    T(
        text, tg(14f, FontWeight.Bold, accent),
        Modifier.padding(start = 28.dp, top = 18.dp, end = 28.dp, bottom = 8.dp)
    )
}

/**
 * The grey info note — aligned with [GroupHeader]'s title.
 */
@Composable
fun GroupNote(text: String) {
    // The 28dp start and end padding is the same as GroupHeader's.
    T(
        text, tg(13f, color = TgC.text2, lineHeight = 21f),
        Modifier.padding(start = 28.dp, top = 8.dp, end = 28.dp, bottom = 4.dp)
    )
}

/**
 * A settings row: icon, text, optional trailing. With [onClick] null the row itself isn't clickable.
 */
@Composable
fun SettingRow(
    title: String,
    subtitle: String? = null,
    icon: ImageVector? = null,
    /** solid squircle icon fill (white glyph); null → the plain icon tinted with the icon colour */
    iconTint: Color? = null,
    divider: Boolean = false,
    danger: Boolean = false,
    trailing: (@Composable RowScope.() -> Unit)? = null,
    onClick: (() -> Unit)? = null,
) {
    Box(Modifier.fillMaxWidth()) {
        Row(
            Modifier
                .fillMaxWidth()
                .then(if (onClick != null) Modifier.press(onClick = onClick) else Modifier)
                // 60dp rows with a subtitle, 52dp single-line
                .heightIn(min = if (subtitle != null) 60.dp else 52.dp)
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            if (icon != null) {
                // A non-null iconTint selects the filled squircle. Its glyph is always white, even
                // for danger rows.
                if (iconTint != null) {
                    Box(
                        Modifier
                            .size(30.dp)
                            .clip(RoundedCornerShape(9.dp))
                            .background(iconTint),
                        contentAlignment = Alignment.Center
                    ) { TgIcon(icon, Color.White, 20.dp) }
                } else {
                    TgIcon(icon, if (danger) Pal.red else TgC.icon, 24.dp)
                }
            }
            // The weighted column takes all leftover width, which pushes the trailing content to
            // the row's end.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
                T(title, tg(16f, color = if (danger) Pal.red else TgC.text))
                if (subtitle != null) {
                    T(
                        subtitle,
                        tg(13.5f, color = TgC.text2),
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
            trailing?.invoke(this)
        }
        if (divider) {
            // The divider is overlaid at the top of the row. With a squircle icon, its 60dp start
            // equals 16dp padding + 30dp icon + 14dp gap, the title's start.
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .fillMaxWidth()
                    .padding(start = if (icon != null) 60.dp else 16.dp)
                    .height(0.6.dp)
                    .background(TgC.sep)
            )
        }
    }
}

/** Trailing chevron that follows the layout direction. */
@Composable
fun RowChevron() =
    TgIcon(if (L.isFa) TgIcons.chevronLeft else TgIcons.chevronRight, TgC.text3, 22.dp)

/** Segmented control — a floating glass pill with a sliding selection.
 *
 * @param options ordered `(key, label)` pairs; labels are kept to one line. */
@Composable
fun Segmented(
    options: List<Pair<String, String>>,
    selected: String,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
    /** Continuous tab position from a pager; wins over [selected]. */
    progress: (() -> Float)? = null,
) {
    val accent = LocalAccent.current
    val state = rememberSlidingTabs()
    // indexOfFirst returns -1 when no key matches. The clamp falls back to the first option.
    val selIdx = options.indexOfFirst { it.first == selected }.coerceAtLeast(0)
    // Without a pager, the remembered lambda stays the same instance until the selected index
    // changes.
    val progressFn = progress ?: remember(selIdx) { { selIdx.toFloat() } }
    val sel = accent.copy(alpha = if (Pal.isLight) 0.13f else 0.20f)
    // The 12dp outer padding sits outside the shadow and glass fill. The 5dp inner padding insets
    // the tabs inside it.
    Row(
        modifier
            .padding(horizontal = 12.dp)
            .fillMaxWidth()
            .shadow(6.dp, RoundedCornerShape(25.dp), clip = false, ambientColor = Color(0x22000000), spotColor = Color(0x22000000))
            .clip(RoundedCornerShape(25.dp))
            .background(TgC.glass)
            .padding(5.dp)
            .slidingHost(state, options.size, progressFn, sel, radius = 20.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The position is read once and shared by every label's colour.
        val pos = progressFn()
        options.forEachIndexed { i, (key, label) ->
            Box(
                Modifier
                    .weight(1f)
                    .height(40.dp)
                    .slidingTab(state, i)
                    .clip(RoundedCornerShape(20.dp))
                    .press { onSelect(key) },
                contentAlignment = Alignment.Center
            ) {
                T(label, tg(15f, FontWeight.Bold, tabColor(TgC.text2, accent, tabCloseness(pos, i))), maxLines = 1)
            }
        }
    }
}

/**
 * The header for secondary screens:
 * back arrow (RTL → forward) · title + optional [subtitle] · [actions].
 * It is padded below the top system bar; [bg] is its background.
 */
@Composable
fun TopBar(
    title: String,
    onBack: () -> Unit,
    subtitle: String? = null,
    bg: Color = TgC.bg,
    actions: @Composable RowScope.() -> Unit = {},
) {
    Row(
        Modifier
            .fillMaxWidth()
            .background(bg)
            .safeTopPadding()
            .heightIn(min = 56.dp)
            .padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // 48dp gives the back arrow a full circular touch area around the 24dp icon.
        Box(
            Modifier
                .size(48.dp)
                .clip(CircleShape)
                .press(onClick = onBack), Alignment.Center
        ) {
            TgIcon(
                if (L.isFa) TgIcons.arrowForward else TgIcons.arrowBack,
                TgC.text,
                contentDescription = tr("برگشت", "Back"),
            )
        }
        // The weighted title column pushes the actions to the end. Long titles ellipsize instead
        // of displacing them.
        Column(Modifier.weight(1f).padding(horizontal = 8.dp)) {
            T(title, tg(19f, FontWeight.Bold, Pal.text), maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (subtitle != null) {
                T(subtitle, tg(13f, color = TgC.text2), maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        actions()
    }
    // The "now playing" bar, pinned under the header.
    NowPlayingBar(Modifier.padding(horizontal = 12.dp))
}

/** A circular icon button. [tint] is the text colour by default. */
@Composable
fun CircleIconButton(
    icon: ImageVector, onClick: () -> Unit,
    tint: Color = TgC.text, size: Dp = 46.dp, fill: Color = Color.Transparent,
    contentDescription: String? = null,
) {
    // The clip precedes the fill and the press, so both the fill and the ripple stay circular.
    Box(
        Modifier
            .size(size)
            .clip(CircleShape)
            .background(fill)
            .press(onClick = onClick), Alignment.Center
    ) { TgIcon(icon, tint, contentDescription = contentDescription) }
}

/** Frosted-glass surface for floating controls: a soft shadow, the glass fill and a thin rim.
 *  [radius] is the corner radius of the pill. */
fun Modifier.glass(radius: Dp): Modifier =
    this.shadow(8.dp, RoundedCornerShape(radius), clip = false, ambientColor = Color(0x26000000), spotColor = Color(0x26000000))
        .clip(RoundedCornerShape(radius))
        .background(TgC.glass)
        .border(0.6.dp, TgC.glassLine, RoundedCornerShape(radius))

/** A big rounded accent primary action. [icon] draws before the label. */
@Composable
fun PrimaryButton(
    text: String, onClick: () -> Unit, modifier: Modifier = Modifier,
    enabled: Boolean = true, icon: ImageVector? = null,
) {
    val accent = LocalAccent.current
    Row(
        modifier
            .heightIn(min = 50.dp)
            .clip(RoundedCornerShape(25.dp))
            .background(if (enabled) accent else accent.copy(alpha = 0.45f))
            .press(enabled = enabled, onClick = onClick)
            .padding(horizontal = 20.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally)
    ) {
        if (icon != null) TgIcon(icon, Color.White, 20.dp)
        T(text, tg(16f, FontWeight.Bold, Color.White), maxLines = 1)
    }
}

@Composable
fun VSpace(h: Dp) = Spacer(Modifier.height(h))

@Composable
fun HSpace(w: Dp) = Spacer(Modifier.width(w))

/** Bottom inset that keeps content clear of the bottom bar. */
val BottomBarClear: PaddingValues = PaddingValues(bottom = 104.dp)

@Composable
fun CenterBox(modifier: Modifier = Modifier, content: @Composable BoxScope.() -> Unit) =
    Box(modifier, contentAlignment = Alignment.Center, content = content)
