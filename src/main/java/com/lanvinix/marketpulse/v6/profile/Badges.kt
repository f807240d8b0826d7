package com.lanvinix.marketpulse.v6.profile

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import com.lanvinix.marketpulse.net.AccountEdit
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.ltr
import com.lanvinix.marketpulse.v6.DateFmt
import com.lanvinix.marketpulse.v6.DialogBars
import com.lanvinix.marketpulse.v6.HSpace
import com.lanvinix.marketpulse.v6.L
import com.lanvinix.marketpulse.v6.TgC
import com.lanvinix.marketpulse.v6.TgIcon
import com.lanvinix.marketpulse.v6.TgIcons
import com.lanvinix.marketpulse.v6.VSpace
import com.lanvinix.marketpulse.v6.capsuleText
import com.lanvinix.marketpulse.ui.theme.LocalAccent
import com.lanvinix.marketpulse.v6.press
import com.lanvinix.marketpulse.v6.tg
import com.lanvinix.marketpulse.v6.tr
import com.lanvinix.marketpulse.v6.channel.PhotoBitmaps
import com.lanvinix.marketpulse.v6.chats.parseHexColor
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.PI
import kotlin.math.sin

/** How long a failed icon download is remembered before it is retried. */
private const val FAILED_TTL_MS = 600_000L

private const val VIP_TITLE_EN = "VIP loyalty badge"
private const val VIP_TITLE_FA = "نشان وفاداری VIP"

private val VIP_BODY_FA = listOf(
    "این نشان برای مشترک\u200cهایی است که اشتراک VIP نوسانگیری را پشت سر هم تمدید کرده\u200cاند.",
    "از همراهی شما سپاسگزاریم.",
)

private val VIP_BODY_EN = listOf(
    "This badge is for members who renewed their Swing VIP subscription back to back.",
    "Thank you for staying with us.",
)

/**
 * Badges with their own sortOrder keep it. Otherwise VIP gets 10 and every other badge 100, so VIP
 * sorts ahead of unordered badges but can still be placed by explicit orders. Within equal order,
 * a missing award time sorts last, and kind breaks the remaining ties.
 */
private val BADGE_ORDER =
    compareBy<AccountEdit.Badge>(
        { it.sortOrder ?: if (isVip(it)) 10 else 100 },
        { it.awardedAt ?: Long.MAX_VALUE },
        { it.kind },
    )

/** Icon URL -> time of its last failed download. */
private val failedIcons = ConcurrentHashMap<String, Long>()

private val HERO = 88.dp

/** Is this the VIP loyalty badge? */
private fun isVip(b: AccountEdit.Badge): Boolean = b.kind == "vip_loyal"

/**
 * A badge without a Persian title is shown only when it is VIP, because VIP has built-in title and
 * body text to fall back on.
 */
private fun drawable(b: AccountEdit.Badge): Boolean = isVip(b) || !b.titleFa.isNullOrBlank()

/**
 * Drawable badges of the current profile, ordered by [AccountEdit.Badge.sortOrder]
 * (VIP before other badges when unset), then oldest award, then kind.
 */
fun profileBadges(): List<AccountEdit.Badge> =
    AccountStore.profile?.badges?.filter { drawable(it) }?.sortedWith(BADGE_ORDER) ?: emptyList()

/** Localized title: English falls back to the Persian title, then to the VIP title. */
fun badgeTitle(b: AccountEdit.Badge): String {
    val fa = b.titleFa?.takeIf(String::isNotBlank)
    return if (L.isFa) fa ?: VIP_TITLE_FA
    else b.titleEn?.takeIf(String::isNotBlank) ?: fa ?: VIP_TITLE_EN
}

/** Body lines in the active language, without leading and trailing blank lines. */
private fun badgeBody(b: AccountEdit.Badge): List<String> {
    val fa = b.bodyFa?.takeIf(String::isNotBlank)
    // Persian mode never shows bodyEn. English falls back to the Persian body when no English body
    // is set.
    val body = (if (!L.isFa) b.bodyEn?.takeIf(String::isNotBlank) else null) ?: fa
    if (body == null) {
        // The built-in VIP body is used only when the badge has no Persian title. A VIP badge with
        // its own title but no body therefore shows no body text.
        return if (isVip(b) && b.titleFa.isNullOrBlank()) {
            if (L.isFa) VIP_BODY_FA else VIP_BODY_EN
        } else {
            emptyList()
        }
    }
    // Blank lines inside the text are kept as empty strings, and BadgeDetail turns each run of
    // them into a paragraph gap. For example, " a \n\n b \n" becomes ["a", "", "b"].
    return body.split('\n').map(String::trim).dropWhile(String::isEmpty).dropLastWhile(String::isEmpty)
}

/** The icon URL when it is a site-relative path or https, otherwise null. */
private fun iconUrlOf(b: AccountEdit.Badge): String? =
    b.iconUrl
        ?.trim()
        ?.takeIf { it.startsWith("/") && !it.startsWith("//") || it.startsWith("https://") }

/** The badge's own color, the VIP gold, or [fallback]. */
private fun accentOf(b: AccountEdit.Badge, fallback: Color): Color =
    b.color?.trim().parseHexColor() ?: if (isVip(b)) glowGold else fallback

@Composable
private fun rememberBadgeImage(url: String, px: Int): BadgeImage {
    val ctx = LocalContext.current
    // Read during composition so a cached bitmap shows on the first frame without waiting for the
    // effect.
    val cached = PhotoBitmaps.peek(url, px)
    var state by remember(url, px) { mutableStateOf(BadgeImage(null, false)) }
    LaunchedEffect(url, px) {
        // Checked again because the cache may have filled between composition and the effect
        // starting.
        if (PhotoBitmaps.peek(url, px) != null) return@LaunchedEffect
        val failedAt = failedIcons[url]
        // A recent failure is reported as failed right away, so the fallback medal draws instead
        // of an empty box.
        if (failedAt != null && System.currentTimeMillis() - failedAt < FAILED_TTL_MS) {
            state = BadgeImage(null, true)
            return@LaunchedEffect
        }
        // One retry after a short pause before giving up.
        val bitmap = PhotoBitmaps.load(ctx, url, px)
            ?: run {
                delay(3_000)
                PhotoBitmaps.load(ctx, url, px)
            }
        // A success clears the entry so that a later failure starts a fresh interval.
        if (bitmap == null) failedIcons[url] = System.currentTimeMillis() else failedIcons.remove(url)
        state = BadgeImage(bitmap, bitmap == null)
    }
    // A cached bitmap always wins over the effect's state, even one left from an earlier failure.
    return if (cached != null) BadgeImage(cached, false) else state
}

/** One badge icon: uploaded image, the VIP stand-in, or a colored generic medal. */
@Composable
fun BadgeIcon(b: AccountEdit.Badge, size: Dp, modifier: Modifier = Modifier) {
    val url = iconUrlOf(b)
    val px = with(LocalDensity.current) { size.roundToPx() }
    val image = url?.let { rememberBadgeImage(it, px) }
    val theme = LocalAccent.current
    Box(modifier.size(size), contentAlignment = Alignment.Center) {
        val bitmap = image?.bitmap
        when {
            bitmap != null -> Image(
                bitmap,
                null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
            isVip(b) -> LoyaltyBadgeIcon(size)
            // This is true when there is no usable URL or the load failed. While a load is still
            // pending nothing is drawn, so the medal does not flash before the image arrives.
            image?.failed != false -> GenericBadgeIcon(size, accentOf(b, theme))
            else -> Unit
        }
    }
}

/** A drawn medal used when a badge has no loadable image. */
@Composable
fun GenericBadgeIcon(size: Dp, accent: Color, modifier: Modifier = Modifier) {
    val c = remember(accent) { BadgeColors(accent, true) }
    Canvas(modifier.size(size)) {
        // Drawing uses a 24-unit grid scaled to the shorter side and centered. On a 36x48 canvas,
        // scale is 1.5, dx is 0 and dy is 6.
        val scale = this.size.minDimension / 24f
        val dx = (this.size.width - 24f * scale) / 2f
        val dy = (this.size.height - 24f * scale) / 2f
        translate(dx, dy) {
            drawPath(poly(scale, 6.4f, 1.4f, 10.6f, 1.4f, 13.0f, 8.6f, 9.6f, 10.2f), c.ribbonDark)
            drawPath(poly(scale, 13.4f, 1.4f, 17.6f, 1.4f, 14.4f, 10.2f, 11.0f, 8.6f), c.ribbonLight)
            val center = Offset(12f * scale, 14.8f * scale)
            drawCircle(
                Brush.verticalGradient(listOf(c.discTop, c.discBottom), startY = 7.5f * scale, endY = 22.1f * scale),
                7.3f * scale,
                center,
            )
            drawCircle(c.rim, 7.3f * scale, center, style = Stroke(1.1f * scale))
            drawCircle(Color.White.copy(alpha = 0.5f), 5.5f * scale, center, style = Stroke(0.6f * scale))
            drawPath(starPath(12f * scale, 15f * scale, 3.6f * scale, 1.55f * scale), Color.White)
        }
    }
}

/** Profile entry: up to three badge icons, or two icons and a +N overflow capsule. */
@Composable
fun NameBadges(size: Dp) {
    val badges = profileBadges()
    if (badges.isEmpty()) return
    // The selection is stored as a kind rather than an index, so it survives recreation and
    // reordering.
    var selectedKindName by rememberSaveable { mutableStateOf<String?>(null) }
    // With four or more badges only two icons show, because the overflow capsule takes the third
    // slot. Five badges give two icons and "+3".
    val visible = if (badges.size <= 3) badges else badges.take(2)
    val overflow = badges.size - visible.size
    val ctx = LocalContext.current
    // The size is HERO in pixels, so these loads fill the same cache entries that BadgeHero's icon
    // requests.
    val sizePx = with(LocalDensity.current) { HERO.roundToPx() }
    val iconUrls = badges.mapNotNull { iconUrlOf(it) }

    // Warm the cache with hero-sized icons for the sheet.
    LaunchedEffect(iconUrls) {
        // Loads run one after another. Failures go into the same map that rememberBadgeImage
        // reads.
        iconUrls.forEach { url ->
            if (PhotoBitmaps.peek(url, sizePx) != null) return@forEach
            val freshFailure = failedIcons[url]?.let { System.currentTimeMillis() - it < FAILED_TTL_MS }
            if (freshFailure == true) return@forEach
            if (PhotoBitmaps.load(ctx, url, sizePx) == null) failedIcons[url] = System.currentTimeMillis() else failedIcons.remove(url)
        }
    }

    Row(verticalAlignment = Alignment.CenterVertically) {
        visible.forEach { badge ->
            val title = badgeTitle(badge)
            Box(
                Modifier
                    .clip(CircleShape)
                    .press(onClick = { selectedKindName = badge.kind })
                    .semantics {
                        contentDescription = title
                        role = Role.Button
                    }
                    .padding(horizontal = 2.dp, vertical = 4.dp),
                contentAlignment = Alignment.Center,
            ) {
                BadgeIcon(badge, size)
            }
        }
        if (overflow > 0) MoreBadges(overflow, size) {
            // The overflow capsule opens the sheet on the first hidden badge.
            selectedKindName = badges[visible.size].kind
        }
    }

    selectedKindName?.let { kind -> BadgesSheet(badges, kind) { selectedKindName = null } }
}

@Composable
private fun MoreBadges(count: Int, size: Dp, onClick: () -> Unit) {
    val label = tr("$count نشان دیگر", "$count more badges")
    Box(
        Modifier
            .padding(horizontal = 2.dp, vertical = 4.dp)
            .heightIn(min = size)
            .widthIn(min = size)
            .clip(RoundedCornerShape(50))
            .background(TgC.text2.copy(alpha = 0.13f))
            .press(onClick = onClick)
            .semantics {
                contentDescription = label
                role = Role.Button
            }
            .padding(horizontal = 5.dp),
        contentAlignment = Alignment.Center,
    ) { T("+$count", ltr(tg(12f, FontWeight.Bold, TgC.text2)), Modifier.capsuleText(size), maxLines = 1) }
}

/** Dialog sheet with one badge's details above the list of all badges. */
@Composable
fun BadgesSheet(badges: List<AccountEdit.Badge>, initialKind: String, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    val shown = remember { Animatable(0f) }
    // Guards against a second close animation and a second onClose call from repeated taps or
    // dismiss requests.
    var closing by remember { mutableStateOf(false) }
    var selected by rememberSaveable { mutableStateOf(initialKind) }
    LaunchedEffect(Unit) { shown.animateTo(1f, tween(280, easing = FastOutSlowInEasing)) }
    val close: () -> Unit = {
        if (!closing) {
            closing = true
            scope.launch {
                shown.animateTo(0f)
                onClose()
            }
        }
    }
    // A selected kind that is no longer in the list falls back to the first badge. An empty list
    // closes the sheet without drawing anything.
    val current = badges.find { it.kind == selected } ?: badges.firstOrNull() ?: return LaunchedEffect(Unit) { onClose() }
    val maxHeight = LocalConfiguration.current.screenHeightDp.dp * 0.92f

    Dialog(
        onDismissRequest = close,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        DialogBars(Pal.headerBg.luminance() < 0.5f)
        val view = LocalView.current
        // The platform dim is turned off because the scrim below draws its own dimming, which
        // fades with shown.
        SideEffect { (view.parent as? DialogWindowProvider)?.window?.setDimAmount(0f) }
        CompositionLocalProvider(LocalLayoutDirection provides L.direction) {
            Column(
                Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.62f * shown.value))
                    .press(onClick = close)
                    .imePadding()
                    .wrapContentHeight(Alignment.Bottom),
            ) {
                Column(
                    Modifier
                        .graphicsLayer { translationY = (1f - shown.value) * 40.dp.toPx() }
                        .heightIn(max = maxHeight)
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(topStart = 26.dp, topEnd = 26.dp))
                        .background(TgC.card)
                        // Taps on the sheet itself must not reach the closing scrim.
                        .pointerInput(Unit) { detectTapGestures { } }
                        .navigationBarsPadding(),
                ) {
                    Box(
                        Modifier
                            .align(Alignment.CenterHorizontally)
                            .padding(top = 9.dp, bottom = 6.dp)
                            .size(40.dp, 4.dp)
                            .clip(CircleShape)
                            .background(TgC.sep),
                    )
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .verticalScroll(rememberScrollState())
                            .padding(bottom = 24.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        BadgeDetail(current)
                        BadgeList(badges, selected) { kind -> selected = kind }
                    }
                }
            }
        }
    }
}

/** One selected badge: animated hero, localized title, body, and award date. */
@Composable
private fun BadgeDetail(badge: AccountEdit.Badge) {
    // Keyed on the card color so that a theme switch recomputes whether the palette is light.
    val isLight = remember(TgC.card) { Pal.isLight }
    val accent = LocalAccent.current
    val c = remember(badge.color, badge.kind, accent, isLight) { BadgeColors(accentOf(badge, accent), isLight) }
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        BadgeHero(badge, c, isLight)
        T(
            badgeTitle(badge),
            L.content(tg(21f, FontWeight.Bold)).copy(textAlign = TextAlign.Center),
            Modifier.padding(horizontal = 24.dp),
        )
        val lines = badgeBody(badge)
        if (lines.isNotEmpty()) {
            VSpace(8.dp)
            val style = L.content(tg(15.5f, color = TgC.text2, lineHeight = 23f)).copy(textAlign = TextAlign.Center)
            // The first line gets no gap and consecutive lines get 4dp. Any run of blank lines
            // gives the next line a single 12dp gap.
            var paragraphGap = 0.dp
            lines.forEach { line ->
                if (line.isEmpty()) {
                    paragraphGap = 12.dp
                    return@forEach
                }
                if (paragraphGap > 0.dp) VSpace(paragraphGap)
                T(line, style, Modifier.padding(horizontal = 28.dp))
                paragraphGap = 4.dp
            }
        }
        val awardedAt = badge.awardedAt
        // An award time of zero or below is treated as unset, and the date pill is hidden.
        if (awardedAt != null && awardedAt > 0L) {
            VSpace(14.dp)
            Row(
                Modifier.clip(RoundedCornerShape(14.dp)).background(c.pillBg).padding(horizontal = 14.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                T(tr("تاریخ دریافت: ", "Earned on ") + DateFmt.longDate(awardedAt), tg(14f, FontWeight.Medium, c.pillText), maxLines = 1)
            }
        }
    }
}

@Composable
private fun BadgeHero(badge: AccountEdit.Badge, c: BadgeColors, isLight: Boolean) {
    val phase by rememberInfiniteTransition("badge-hero").animateFloat(
        0f,
        1f,
        infiniteRepeatable(tween(2_800, easing = LinearEasing), RepeatMode.Restart),
        "badge-phase",
    )
    // The box is 1.85 × 88dp, about 163dp, which leaves room for the glow and sparks around the
    // icon.
    Box(Modifier.size(HERO * 1.85f), contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            val radius = size.minDimension / 2f
            // The glow radius swings between 90% and 100% of half the canvas over each 2.8s cycle.
            val pulse = radius * (sin(phase * 2 * PI).toFloat() * 0.05f + 0.95f)
            drawCircle(
                Brush.radialGradient(
                    listOf(c.glow.copy(alpha = if (isLight) 0.5f else 0.42f), c.glow.copy(alpha = 0f)),
                    center,
                    pulse,
                ),
                pulse,
                center,
            )
            SPARKS.forEach { spark ->
                val twinkle = sin((phase + spark.phase) * 2 * PI).toFloat() * 0.5f + 0.5f
                sparkle(
                    center + Offset(spark.x * radius, spark.y * radius),
                    spark.size * radius * (0.45f * twinkle + 0.55f),
                    c.sparkRim,
                    0.3f + twinkle * 0.7f,
                )
            }
        }
        BadgeIcon(
            badge,
            HERO,
            Modifier.graphicsLayer { translationY = sin(phase * 2 * PI).toFloat() * 2.dp.toPx() },
        )
    }
}

/** List of all badges; tapping a row selects it. */
@Composable
private fun BadgeList(badges: List<AccountEdit.Badge>, selectedKind: String, onSelect: (String) -> Unit) {
    VSpace(20.dp)
    // The count covers all badges, including those hidden behind the overflow capsule.
    T(
        tr("نشان\u200cهای شما", "Your badges") + " (" + badges.size + ")",
        tg(14f, FontWeight.Bold, LocalAccent.current),
        Modifier.fillMaxWidth().padding(horizontal = 28.dp),
    )
    VSpace(8.dp)
    Column(
        Modifier
            .padding(horizontal = 12.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(TgC.groupBg),
    ) {
        // Separators go only between rows. The 62dp inset equals 14dp row padding plus the 36dp
        // icon plus the 12dp spacer, so each line starts under the title text.
        badges.forEachIndexed { index, badge ->
            if (index > 0) Box(
                Modifier
                    .fillMaxWidth()
                    .padding(start = 62.dp)
                    .height(0.5.dp)
                    .background(TgC.sep),
            )
            BadgeListRow(badge, selected = badge.kind == selectedKind) { onSelect(badge.kind) }
        }
    }
}

@Composable
private fun BadgeListRow(badge: AccountEdit.Badge, selected: Boolean, onClick: () -> Unit) {
    val title = badgeTitle(badge)
    Row(
        Modifier
            .fillMaxWidth()
            .press(onClick = onClick)
            .semantics {
                contentDescription = title
                role = Role.Button
            }
            .padding(horizontal = 14.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BadgeIcon(badge, 36.dp)
        HSpace(12.dp)
        Column(Modifier.weight(1f)) {
            T(title, L.content(tg(16f, FontWeight.Medium)), maxLines = 1, overflow = TextOverflow.Ellipsis)
            badge.awardedAt?.takeIf { it > 0 }?.let { T(DateFmt.longDate(it), tg(13f, color = TgC.text2), maxLines = 1) }
        }
        if (selected) {
            HSpace(8.dp)
            TgIcon(TgIcons.check, LocalAccent.current, 22.dp)
        }
    }
}
