/*
 * Builds the settings sub-pages of the v6 interface and the storage-cache tools behind the data
 * page. SettingsPage picks a page by its string key, and most pages draw inside PageFrame, which
 * supplies the top bar, back handling and a scrolling body. Cache sizes flow from measureCaches,
 * which runs on the IO dispatcher, into the file-level lastCacheUse and into DataPage's state,
 * where StorageRing and the cache rows display them. A clear runs through clear(), then
 * clearCaches, then a fresh measureCaches, guarded by a shared busy flag. Logout goes through
 * rememberLogoutAction, which asks for confirmation before calling the view model.
 */
package com.lanvinix.marketpulse.v6.settings

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ExitToApp
import androidx.compose.material.icons.outlined.AlternateEmail
import androidx.compose.material.icons.outlined.Article
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material.icons.outlined.CleaningServices
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.Movie
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.material.icons.outlined.PhoneAndroid
import androidx.compose.material.icons.rounded.Brightness2
import androidx.compose.material.icons.rounded.FormatSize
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.UnfoldLess
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFontFamilyResolver
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanvinix.marketpulse.net.Api
import com.lanvinix.marketpulse.net.AppVersionGate
import com.lanvinix.marketpulse.notify.Notifier
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.components.tap
import com.lanvinix.marketpulse.ui.screens.ProfileScreen
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.util.Fa
import com.lanvinix.marketpulse.util.Rich
import com.lanvinix.marketpulse.v6.GroupCard
import com.lanvinix.marketpulse.v6.GroupHeader
import com.lanvinix.marketpulse.v6.GroupNote
import com.lanvinix.marketpulse.v6.L
import com.lanvinix.marketpulse.v6.LocalNav
import com.lanvinix.marketpulse.v6.Route
import com.lanvinix.marketpulse.v6.RowChevron
import com.lanvinix.marketpulse.v6.Segmented
import com.lanvinix.marketpulse.v6.SettingRow
import com.lanvinix.marketpulse.v6.SystemBars
import com.lanvinix.marketpulse.v6.TgC
import com.lanvinix.marketpulse.v6.TgIcon
import com.lanvinix.marketpulse.v6.TgIcons
import com.lanvinix.marketpulse.v6.TopBar
import com.lanvinix.marketpulse.v6.V6Prefs
import com.lanvinix.marketpulse.v6.VSpace
import com.lanvinix.marketpulse.v6.accent
import com.lanvinix.marketpulse.v6.channel.WallpaperCanvas
import com.lanvinix.marketpulse.v6.channel.Wallpapers
import com.lanvinix.marketpulse.v6.channel.datePillColor
import com.lanvinix.marketpulse.v6.chats.SysChat
import com.lanvinix.marketpulse.v6.chats.sysName
import com.lanvinix.marketpulse.v6.media.SecureMedia
import com.lanvinix.marketpulse.v6.press
import com.lanvinix.marketpulse.v6.profile.EditProfilePage
import com.lanvinix.marketpulse.v6.profile.EmailChangePage
import com.lanvinix.marketpulse.v6.profile.PhoneChangePage
import com.lanvinix.marketpulse.v6.profile.phoneOf
import com.lanvinix.marketpulse.v6.profile.prettyPhone
import com.lanvinix.marketpulse.v6.tg
import com.lanvinix.marketpulse.v6.tr
import java.io.File
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Result of the most recent [measureCaches] run. The total is remembered between opens, so the
 *  row reads instantly and a fresh walk corrects it. */
private var lastCacheUse: CacheUse? = null

private const val DIR_IMAGES = "charts"

/**
 * Names starting with "secure:" are not folders under cacheDir: clearCaches sends them to
 * SecureMedia.clear as bucket flags, and a bucket is switched on only by an exact match with one
 * of these three strings.
 */
private const val DIR_VIDEOS = "secure:video"

private const val DIR_VOICES = "secure:voice"

private const val DIR_STORIES = "secure:story"

private const val DIR_DOCS = "docs"

/**
 * Arc colours that StorageRing uses for the video and story shares of the cache; the other three
 * categories take their colours from Tiles.
 */
internal val TileVideos = Color(0xFF8B6CEF)

internal val TileStories = Color(0xFFEC8A3C)

/**
 * Maps a route key to its page. An unknown key still gets a titled frame with an empty body, so a
 * bad key shows an empty screen rather than failing. The "phone" key is reached from SecurityPage
 * through Route.Settings("phone").
 */
@Composable
fun SettingsPage(vm: AppViewModel, page: String) {
    when (page) {
        "account" -> EditProfilePage(vm)
        "legacy" -> LegacyPage(vm)
        "wallpaper" -> WallpaperPage()
        "look" -> LookPage(vm)
        "font" -> FontPage()
        "notify" -> NotifyPage(vm)
        "data" -> DataPage(vm)
        "security" -> SecurityPage(vm)
        "phone" -> PhoneChangePage(vm)
        "email" -> EmailChangePage(vm)
        "lang" -> LangPage()
        "about" -> AboutPage(vm)
        "basis" -> BasisPage(vm)
        else -> PageFrame(title = tr("تنظیمات", "Settings")) {}
    }
}

// ═══════════════════════ shared page frame ═══════════════════════

@Composable
fun PageFrame(
    title: String,
    subtitle: String? = null,
    onBack: (() -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = {},
    content: @Composable ColumnScope.() -> Unit,
) {
    // The navigator and coroutine scope are taken here so the default back action can run the
    // animated pop without help from the caller.
    val nav = LocalNav.current
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxSize().background(TgC.groupBg)) {
        TopBar(
            title = title,
            onBack = onBack ?: { nav.popAnimated(scope) },
            subtitle = subtitle,
            actions = actions,
        )
        // weight(1f) gives the body all the height left under the top bar. imePadding comes before
        // verticalScroll, so the keyboard shrinks the scrolling area and does not cover its end.
        Column(
            Modifier.weight(1f).fillMaxWidth()
                .imePadding()
                .verticalScroll(rememberScrollState()),
        ) {
            VSpace(8.dp)
            content()
            // The spacer's height is the navigation-bar inset plus 28dp, so the last group can be
            // scrolled clear of the system bar.
            Spacer(Modifier.navigationBarsPadding().height(28.dp))
        }
    }
}

@Composable
private fun LookPage(vm: AppViewModel) {
    val ctx = LocalContext.current
    val accent = accent
    val scale = V6Prefs.textScale
    val resolver = LocalFontFamilyResolver.current
    // Warms the font samples once at the current weight step.
    LaunchedEffect(Unit) { warmFontSamples(resolver, V6Prefs.fontWeightStep) }
    PageFrame(tr("ظاهر", "Appearance")) {
        // Live preview of the settings below.
        GroupCard { LookPreview() }

        GroupHeader(tr("اندازه متن", "Text size"))
        // Stepped slider, current percentage and a reset pill (LookGroupContent).
        GroupCard { LookGroupContent(scale, ctx, accent)(this) }
        GroupNote(tr("اندازه همه متن‌های اپ با همین عوض می‌شود.", "This changes the size of all text in the app."))

        GroupHeader(tr("قلم", "Font"))
        GroupCard {
            FontPicker()
        }

        GroupHeader(tr("تم", "Theme"))
        // Auto / Day / Night cards, each previewing its mode (ThemeRowContent).
        GroupCard { ThemeRowContent(ctx)(this) }
        GroupNote(tr("«خودکار» از حالت روز و شب خود گوشی پیروی می‌کند.", "Auto follows your phone's day and night setting."))

        GroupHeader(tr("صفحه", "Screen"))
        // Full screen hides Android's bottom buttons; the hint below explains how to bring them back.
        GroupCard { FullscreenRowContent(ctx)(this) }
        // Gesture navigation has no buttons, so it gets its own hint.
        val androidView = LocalView.current
        // Keyed on the view, so the gesture-navigation check runs once per view and not on every
        // recomposition.
        val gestureNav = remember(androidView) { SystemBars.gestureNavigation(androidView) }
        // The note depends on the navigation mode. With gesture navigation there are no buttons to
        // reveal, so that hint describes the bottom line instead of the swipe-to-show gesture.
        val navHint = if (gestureNav) tr("گوشی شما با کشیدن انگشت کار می‌کند و دکمه‌ای ندارد؛ خط باریک پایین می‌ماند تا برگشت و رفتن به صفحه اصلی با یک بار کشیدن انجام شود.", "Your phone uses gesture navigation, so there are no buttons; the thin bottom line stays so back and home work with a single swipe.")
        else tr("با کشیدن انگشت از لبه پایین صفحه، دکمه‌ها چند لحظه پیدا می‌شوند.", "Swipe up from the bottom edge to show them for a moment.")
        GroupNote(navHint)

        GroupHeader(tr("رنگ اصلی", "Accent color"))
        GroupCard { AccentRowContent(vm)(this) }

        GroupHeader(tr("جای پیام‌های کانال", "Channel message side"))
        BubbleSidePicker(ctx)
        GroupNote(tr("پیش‌نمایش بالای همین صفحه همان لحظه عوض می‌شود.", "The preview at the top of this page updates right away."))

        GroupHeader(tr("پخش", "Playback"))
        GroupCard {
            AutoPlayRowContent(vm)(this)
            SwitchRow(
                icon = Icons.Rounded.SkipNext,
                title = tr("پخش خودکار ویدیوی بعدی", "Auto-play next video"),
                body = tr("وقتی ویدیوی کانال تمام می‌شود یا خودتان با دکمهٔ ◀ جلو می‌روید، ویدیوی بعدی همان کانال پخش می‌شود.", "When a channel video ends or you step forward with the ◀ button, the next video from the same channel plays."),
                on = vm.autoPlayNext.collectAsState(initial = false).value,
                accent = accent,
                onChange = { vm.setAutoPlayNext(it) },
            )
        }
    }
}

// Sample chat over the current wallpaper; bubbles sit on the side chosen in the settings.
@Composable
fun ChatPreview(alert: Boolean = false) {
    // Only the exact value "left" puts bubbles on the left. Any other stored value, including an
    // unexpected one, lays them out on the right.
    val leftSide = V6Prefs.bubbleSide == "left"
    Box(Modifier.fillMaxWidth()) {
        // The wallpaper is drawn in its dark look whenever the palette is not light, so the
        // preview follows the active theme.
        WallpaperCanvas(Wallpapers.current.look(!Pal.isLight), Modifier.matchParentSize())
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = if (leftSide) AbsoluteAlignment.Left else AbsoluteAlignment.Right,
        ) {
            // The date pill overrides the column's side alignment and stays centred, whichever
            // side the bubbles use.
            Box(
                Modifier.align(Alignment.CenterHorizontally).clip(RoundedCornerShape(12.dp))
                    .background(datePillColor).padding(horizontal = 10.dp, vertical = 3.dp)
            ) { T(tr("امروز", "Today"), tg(13f, FontWeight.Medium, Color.White)) }
            // When alert is true, only this first bubble receives the extra label; the second
            // bubble never has one.
            PreviewBubble(
                tr(
                    "\u0634\u0627\u062e\u0635 \u06a9\u0644 \u0627\u0645\u0631\u0648\u0632 1.2 \u062f\u0631\u0635\u062f \u0628\u0627\u0644\u0627 \u0631\u0641\u062a \u0648 \u0627\u0631\u0632\u0634 \u0645\u0639\u0627\u0645\u0644\u0627\u062a \u062e\u0631\u062f \u0628\u0647 8,450 \u0645\u06cc\u0644\u06cc\u0627\u0631\u062f \u062a\u0648\u0645\u0627\u0646 \u0631\u0633\u06cc\u062f.",
                    "The main index rose 1.2 percent today and retail trade value reached 8,450 billion toman.",
                ),
                "12:40",
                leftSide,
                if (alert) tr("\u0633\u06cc\u06af\u0646\u0627\u0644 \u062e\u0631\u06cc\u062f \u0648\u0645\u0647\u0627\u0646", "Buy signal: Vamahan") else null,
            )
            PreviewBubble(
                tr(
                    "\u0648\u0631\u0648\u062f \u067e\u0648\u0644 \u062d\u0642\u06cc\u0642\u06cc \u0628\u0647 \u06af\u0631\u0648\u0647 \u062e\u0648\u062f\u0631\u0648 \u0627\u062f\u0627\u0645\u0647 \u062f\u0627\u0631\u062f\u061b \u062c\u0632\u0626\u06cc\u0627\u062a \u062f\u0631 \u0648\u06cc\u0633 \u0628\u0639\u062f\u06cc.",
                    "Retail money keeps flowing into the auto group; details in the next voice.",
                ),
                "12:42",
                leftSide,
            )
        }
    }
}

// One selectable theme option card: a preview of the mode and its label, highlighted when it is the current mode.
@Composable internal fun ThemeCard(mode:String, label:String, modifier:Modifier, onClick:()->Unit) {
  // A card counts as selected when its mode string equals the stored theme mode. An unrecognised
  // stored mode therefore selects no card.
  val sel = V6Prefs.themeMode == mode; val acc = accent
  Column(modifier.clip(RoundedCornerShape(14.dp)).press(onClick = onClick).padding(4.dp),
    horizontalAlignment = Alignment.CenterHorizontally) {
    Box(Modifier.fillMaxWidth().aspectRatio(1.15f).clip(RoundedCornerShape(12.dp))
      .border(if (sel) 2.dp else 1.dp, if (sel) acc else TgC.sep, RoundedCornerShape(12.dp))) {
      // "auto" splits the tile into a day half and a night half. Every mode other than "auto" and
      // "night" falls through to the day miniature.
      when (mode) {
        "auto" -> Row(Modifier.fillMaxSize()) { ThemeMini(false, Modifier.weight(1f).fillMaxHeight()); ThemeMini(true, Modifier.weight(1f).fillMaxHeight()) }
        "night" -> ThemeMini(true, Modifier.fillMaxSize())
        else -> ThemeMini(false, Modifier.fillMaxSize())
      }
    }
    VSpace(8.dp)
    T(label, tg(14f, if (sel) FontWeight.Bold else FontWeight.Normal, if (sel) acc else TgC.text), maxLines = 1)
  }
}

// ============================================
// THEME MINIATURE
// ============================================
@Composable
private fun ThemeMini(dark: Boolean, modifier: Modifier) {
    val leftColor = if (dark) Color(0xFF232E3B) else Color.White
    val rightColor = Color(if (dark) 0xFF2B5278 else 0xFFEFFFDE)
    Box(modifier) {
        // The miniature uses the current wallpaper in the look that matches its own dark flag, not
        // the app's active theme. A night tile in day mode therefore still shows the dark
        // wallpaper.
        WallpaperCanvas(Wallpapers.current.look(dark), Modifier.matchParentSize(), 0.4f)
        Column(
            Modifier.fillMaxSize().padding(horizontal = 7.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // The three bars alternate left, right, left on physical sides. The two left bars use
            // leftColor and the middle one uses rightColor, so the miniature keeps the same shape
            // in either layout direction.
            Box(
                Modifier.align(AbsoluteAlignment.Left).fillMaxWidth(0.75f).height(10.dp)
                    .clip(RoundedCornerShape(5.dp)).background(leftColor)
            )
            Box(
                Modifier.align(AbsoluteAlignment.Right).fillMaxWidth(0.6f).height(10.dp)
                    .clip(RoundedCornerShape(5.dp)).background(rightColor)
            )
            Box(
                Modifier.align(AbsoluteAlignment.Left).fillMaxWidth(0.5f).height(10.dp)
                    .clip(RoundedCornerShape(5.dp)).background(leftColor)
            )
        }
    }
}

/** رنگ تأکید. */
@Composable
internal fun AccentRow(model: AppViewModel) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 16.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each option's colour is resolved for the current light or dark state, so the swatches
        // change when the theme changes.
        Pal.AccentOptions.forEach { c ->
            val col = Pal.accentFor(c, !Pal.isLight)
            val sel = c == model.accent
            // Modifier order makes the ring. The border sits on the outer 42dp circle, and the
            // padding insets the filled dot inside it. A selected swatch therefore draws a 32dp
            // dot (42 − 2×5) inside its ring, while an unselected one draws a 36dp dot (42 − 2×3)
            // with no ring.
            Box(
                Modifier
                    .size(42.dp)
                    .clip(CircleShape)
                    .then(if (sel) Modifier.border(2.dp, col, CircleShape) else Modifier)
                    .press { model.chooseAccent(c) }
                    .padding(if (sel) 5.dp else 3.dp)
                    .clip(CircleShape)
                    .background(col),
                contentAlignment = Alignment.Center,
            ) { if (sel) TgIcon(TgIcons.check, Color.White, 18.dp) }
        }
    }
}

/** جهت حباب. */
@Composable
private fun BubbleSidePicker(context: Context) {
    // In right-to-left layouts "right" is added first, so the option for the physical right side
    // sits on the leading edge. The stored values stay "left" and "right" in either case.
    val rtl = LocalLayoutDirection.current == androidx.compose.ui.unit.LayoutDirection.Rtl
    val options = buildList {
        val l = "left" to tr("چپ", "Left")
        val r = "right" to tr("راست", "Right")
        if (rtl) { add(r); add(l) } else { add(l); add(r) }
    }
    Segmented(options, V6Prefs.bubbleSide, { V6Prefs.setBubbleSide(context, it) })
}

/** صفحهٔ «زبان» — فقط زبان واسط اپ (کل محتوا فارسی می‌ماند). */
@Composable
private fun LangPage() {
    // The context is passed down because switching the language writes through it.
    val ctx = LocalContext.current
    PageFrame(tr("زبان", "Language")) {
        // Two rows, فارسی and English; a tap switches the interface language (LangOptionRows).
        GroupCard { LangOptionRows(ctx) }
        GroupNote(
            tr("فقط ظاهر اپ عوض می‌شود؛ محتوای منتشرشده (سیگنال، نکته، ویس) همان فارسی می‌ماند. چند صفحه نسخه 5 هم هنوز فقط فارسی‌اند.",
               "Only the app interface changes; published content (signals, notes, voice) stays in Persian. A few version 5 screens are still Persian only.")
        )
    }
}

/* ───────── Notifications (POST_NOTIFICATIONS runtime permission) ───────── */

/** Size of all files under [dir] in bytes (0 if missing). Used for the
 *  disk caches (`cacheDir/charts`, `cacheDir/docs`). */
private fun sizeOf(dir: File): Long =
    if (!dir.exists()) 0L
    else dir.walkTopDown().filter { it.isFile }.sumOf { it.length() }

@Composable
private fun NotifyPage(model: AppViewModel) {
    val ctx = LocalContext.current
    // The page draws nothing when no Activity can be found by unwrapping the context, because the
    // notification group needs one.
    val activity = ctx.findActivity() ?: return
    val tick = rememberResumeTick()
    // bumped on each permission result → re-reads the grant state
    var permNonce by remember { mutableIntStateOf(0) }
    // The grant is read again whenever tick changes or permNonce is bumped by a permission result.
    // Without the nonce, a result that arrives while the page stays resumed would leave granted
    // stale.
    val granted = remember(tick, permNonce) { Notifier.hasPermission(ctx) }
    // The two mute flags are keyed only on tick, so a change made in system settings shows up once
    // tick moves.
    val buysOff  = remember(tick) { Notifier.channelMuted(ctx, "signals") }
    val newsOff = remember(tick) { Notifier.channelMuted(ctx, "notes") }

    // On every permission result, the nonce is bumped first so the grant is re-read, then the view
    // model is told, then a toast reports the outcome.
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        permNonce++
        model.onNotificationPermissionResult(isGranted)
        model.showToast(
            if (isGranted) L.t("اعلان‌ها روشن شد", "Notifications turned on")
            else L.t("بدون اجازه، اعلانی نمایش داده نمی‌شود", "Without permission, no notification can be shown")
        , isGranted)
    }

    // Push is on only when the app's switch is on and the runtime permission is granted.
    val rowOn = model.notifications && granted

    PageFrame(tr("اعلان‌ها و صداها", "Notifications and sounds")) {
        GroupHeader(tr("اعلان‌های اپ", "App notifications"))
        GroupCard {
            // The group gets both the raw grant and the combined rowOn value, so it can show the
            // permission state and the effective push state separately.
            NotifyGroupContent(
                granted = granted, vm = model, pushOn = rowOn, activity = activity,
                permission = permLauncher, context = ctx, signalsMuted = buysOff,
                notesMuted = newsOff)(this)
        }
        GroupNote(tr("خاموش کردن هر کدام از این‌ها کد پیامکی می‌خواهد تا هیچ سیگنالی ناخواسته از دست نرود. روشن کردن دوباره کد نمی‌خواهد.",
            "Turning any of these off needs an SMS code, so no signal is missed by accident. Turning them back on needs no code."))

        GroupHeader(tr("آهنگ اعلان", "Alert tones"))
        GroupCard { NotifyPageSoundRows(ctx) }

        GroupHeader(tr("هر کانال جدا", "Per channel"))
        GroupCard { NotifyPageChatRows(ctx) }
        GroupNote(tr("دو کانال «${sysName(SysChat.Actions)}» و «${sysName(SysChat.Signals)}» جدا بی‌صدا نمی‌شوند؛ فقط کلید «اعلان فوری محتوای تازه» در بالا (با کد پیامکی) آن‌ها را خاموش می‌کند تا هیچ خرید و فروشی ناخواسته از دست نرود. بی‌صدا کردن کانال‌های دیگر فقط اعلان همان کانال را روی همین گوشی پنهان می‌کند.",
            "The \u201c${sysName(SysChat.Actions)}\u201d and \u201c${sysName(SysChat.Signals)}\u201d channels can't be muted on their own; only the \u201cInstant alerts\u201d switch above (with an SMS code) turns them off, so no buy or sell is missed by accident. Muting other channels only hides that channel's alerts on this phone."))
    }
}

/* ─── Cache-size measurement ───
 * Sizes the app's caches:
 *  • cacheDir/charts , cacheDir/docs   — the v6 disk caches
 *  • SecureMedia.usage(ctx)            — stories, voices and videos
 * Runs on Dispatchers.IO, falls back to zeros on failure and remembers the
 * result in `lastCacheUse`. */
private suspend fun measureCaches(ctx: Context): CacheUse {
    // Both disk folders are walked file by file on every call, so the time this takes grows with
    // the number of cached files.
    val result = withContext(Dispatchers.IO) {
        val cacheDirs = ctx.cacheDir
        // A failure anywhere inside, in SecureMedia.usage or in either folder walk, discards all
        // partial sizes and returns the fallback, not a mix of real and missing values.
        runCatching {
            val use = SecureMedia.usage(ctx)
            CacheUse(
                images = sizeOf(File(cacheDirs, "charts")),
                voices = use.voices,
                docs = sizeOf(File(cacheDirs, "docs")),
                videos = use.videos,
                stories = use.stories,
            )
        }.getOrElse { CacheUse(0L, 0L, 0L) }
    }
    // Written after withContext returns, so the shared value is set on the caller's dispatcher,
    // not the IO thread.
    lastCacheUse = result
    return result
}

/**
 * Measures and throws the result away. Its only effect is filling lastCacheUse, so a later
 * DataPage starts with a known total instead of null.
 */
public suspend fun warmStorageUse(ctx: Context) {
    measureCaches(ctx)
}

// ---------------------------------------------------------------------------
// Cache and downloads
// ---------------------------------------------------------------------------

/**
 * Empty the named cache subfolders and secure media buckets, keeping the folders
 * themselves and any partial downloads.
 */
private suspend fun clearCaches(context: Context, dirs: List<String>) = withContext(Dispatchers.IO) {
    // SecureMedia is called only if at least one "secure:" entry is listed. A list with only
    // folder names leaves the secure buckets alone.
    if (dirs.any { it.startsWith("secure:") }) {
        // Each secure bucket is cleared only when its own entry is listed.
        SecureMedia.clear(
            context,
            videos = dirs.contains("secure:video"),
            voices = dirs.contains("secure:voice"),
            stories = dirs.contains("secure:story")
        )
    }
    // The remaining names are resolved under cacheDir; a name that does not exist there is
    // skipped.
    dirs.filterNot { it.startsWith("secure:") }.forEach { name ->
        val dir = File(context.cacheDir, name)
        if (dir.exists()) {
            // Each folder has its own runCatching. An exception stops the walk of that folder
            // only, and later folders are still processed.
            runCatching {
                // walkBottomUp visits children before their parent. Subfolders are already emptied
                // when their delete is attempted, so a subfolder that still holds a ".part" file
                // keeps its partial download. Deleting a non-empty directory fails, and the error
                // is ignored. The root folder is never deleted, because it is excluded by the
                // entry != dir check.
                dir.walkBottomUp().forEach { entry ->
                    if (entry != dir) {
                        if (entry.isFile) {
                            if (!entry.name.endsWith(".part")) entry.delete()
                        } else if (entry.isDirectory) {
                            entry.delete()
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun DataPage(model: AppViewModel) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val accent = com.lanvinix.marketpulse.v6.accent
    // The state starts from the last measurement, so the ring and rows can show figures at once.
    // It is null if nothing has been measured yet in this process.
    val use = remember { mutableStateOf(lastCacheUse) }
    val busy = remember { mutableStateOf(false) }
    val askClear = remember { mutableStateOf(false) }

    // Runs once per entry to the page and replaces the cached figures with a fresh walk.
    LaunchedEffect(Unit) { use.value = measureCaches(context) }
    // While the size is unknown, the total counts as 0 bytes for the ring and the clear dialog.
    val total = use.value?.total ?: 0L

    PageFrame(tr("داده و حافظه", "Data and storage")) {
        // Storage ring with clear-all, then one row per cache type (DataPageFrame).
        DataPageFrame(total, accent, use, busy, askClear, scope, context, model)(this)

        TgSection(tr("دانلود خودکار", "Automatic download")) {
            Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp)) {
                // dataPrefs is indexed by position: 0 Wi-Fi, 1 cellular, 2 roaming, matching the
                // order of the labels below.
                val dp = model.dataPrefs
                listOf(
                    tr("وای‌فای", "On Wi-Fi"),
                    tr("شبکهٔ همراه", "On cellular"),
                    tr("رومینگ", "Roaming")
                ).forEachIndexed { net, label ->
                    Text(label, color = TgC.text, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    // Each network group binds its own three preferences.
                    ToggleRow(tr("تصویر", "Photos"), dp[net].autoPhoto) { model.setAutoPhoto(net, it) }
                    ToggleRow(tr("ویدیو", "Video"), dp[net].autoVideo) { model.setAutoVideo(net, it) }
                    // The voice toggle is skipped for the roaming group. The check compares
                    // against the same tr call that built the label, so it matches in either
                    // interface language.
                    if (!label.contains(tr("رومینگ", "Roaming"))) {
                        ToggleRow(tr("ویس", "Voice"), dp[net].autoVoice) { model.setAutoVoice(net, it) }
                    }
                    Spacer(Modifier.height(2.dp))
                }
                Text(
                    tr(
                        "دریافت در پس‌زمینه هم از همین گزینه‌ها پیروی می‌کند و هرگز روی شبکهٔ همراه یا رومینگ رسانه دانلود نمی‌شود.",
                        "Background delivery follows the same choices, and never downloads media over cellular or roaming."
                    ),
                    color = TgC.text3,
                    fontSize = 12.sp
                )
            }
        }

        TgSection(tr("کشف خودکار", "Discovery")) {
            ToggleRow(
                label = tr("یادآوری دنبال کردن", "Follow reminder"),
                checked = model.discoveryReminders,
                onChange = { model.setDiscoveryReminders(it) },
                divider = false,
                hint = tr(
                    "وقتی برای ناماد یا صندوق یک‌بار اعلان می‌آید که چند روز است باز نکرده‌اید.",
                    "A notification for a symbol or fund you stopped opening, once after a few days."
                )
            )
        }
    }

    // The dialog's size figure is the total known when it is composed. If a measurement completes
    // while the dialog is open, recomposition updates the figure.
    if (askClear.value) {
        TgDialog(
            title = tr("پاک کردن همه فایل‌های ذخیره‌شده؟", "Clear all downloaded files?"),
            message = tr(
                "${Fa.bytes(total)} از حافظه گوشی آزاد می‌شود. پیام‌ها پاک نمی‌شوند و هر فایل هر وقت لازم شد دوباره دانلود می‌شود.",
                "${Fa.bytes(total)} of phone storage will be freed. Messages are not deleted and each file downloads again when needed."
            ),
            confirm = tr("پاک کردن", "Clear"),
            destructive = true,
            onConfirm = {
                askClear.value = false
                clear(scope, busy, context, model, use, listOf("charts", "secure:voice", "docs", "secure:video", "secure:story"))
            },
            onDismiss = { askClear.value = false }
        )
    }
}

/** Clears the given folders unless a clear is already running, then measures again. */
internal fun clear(
    scope: CoroutineScope,
    busyState: MutableState<Boolean>,
    ctx: Context,
    vm: AppViewModel,
    useState: MutableState<CacheUse?>,
    prefixes: List<String>,
) {
    // A second request while one is running is dropped, not queued.
    if (busyState.value) return
    // The flag is set before the coroutine launches, so a second tap in the same frame already
    // sees busy and returns.
    busyState.value = true
    scope.launch {
        clearCaches(ctx, prefixes)
        // The view is updated from a new measurement, not by assuming zero, because ".part" files
        // and anything that failed to delete remain on disk.
        useState.value = measureCaches(ctx)
        busyState.value = false
        vm.showToast(L.t("فایل‌های ذخیره‌شده پاک شد", "Downloaded files cleared"))
    }
}

@Composable
internal fun CacheRow(
    icon: ImageVector, tile: Color, title: String, sizeBytes: Long?,
    busy: Boolean, autoNote: Boolean, onClear: () -> Unit,
) {
    // The subtitle shows "…" while the size is unknown.
    val sub = sizeBytes?.let { Fa.bytes(it) } ?: "…"
    // Clear is enabled only when no clear is running and the size is known and above zero. An
    // unknown size counts as 0 and keeps the button off.
    SettingRow(
        title = title, subtitle = sub, icon = icon,
        iconTint = tile,
        trailing = {
            PillButton(tr("پاک کردن", "Clear"), enabled = !busy && (sizeBytes ?: 0L) > 0L, onClick = onClear)
        },
    )
}

/** Segmented ring of the cache: one arc per category (images, voices,
 *  videos, stories, documents) drawn over a plain track, so the ring
 *  still shows when the cache is empty. */
@Composable
internal fun StorageRing(use: CacheUse?, modifier: Modifier) {
    val grey = TgC.sep
    Canvas(modifier) {
        // The arcs are inset by half the stroke width, so the thick stroke stays inside the
        // canvas. For example, a 200px canvas with a 35px stroke gives a 165px arc box starting at
        // (17.5, 17.5).
        val stroke = 14.dp.toPx()
        val pad = stroke / 2f
        val box = Size(size.width - stroke, size.height - stroke)
        val topLeft = Offset(pad, pad)
        drawArc(grey, 0f, 360f, false, topLeft, box, style = Stroke(stroke))   // empty track
        val total = use?.total ?: 0L
        if (use != null && total > 0L) {
            val parts = listOf(use.images to Tiles.Images, use.voices to Tiles.Voices,
                use.videos to TileVideos, use.stories to TileStories, use.docs to Tiles.Docs).filter { it.first > 0L }
            // With a single category the gap is 0, so its 360° sweep closes into a full ring. With
            // two or more categories, each arc gives up 4° shared between its two ends.
            val gap = if (parts.size > 1) 4f else 0f                   // tiny space between segments
            var start = -90f                                            // begin at 12 o'clock
            for ((bytes, color) in parts) {
                // Worked example: total 1000 bytes with images 250 and docs 750 gives sweeps of
                // 90° and 270°. Images are drawn from −88° for 86°, and docs from 2° for 266°.
                val sweep = 360f * bytes / total
                // coerceAtLeast(1f) keeps a very small category visible as a 1° sliver. For
                // example, 10 KB out of 1 GB has a raw sweep of about 0.0034°, which would go
                // negative after the gap is removed.
                drawArc(color, start + gap / 2f, (sweep - gap).coerceAtLeast(1f), false,
                    topLeft, box, style = Stroke(stroke, cap = StrokeCap.Butt))
                // start moves by the full sweep, not the drawn length, so the gaps never push
                // later arcs past 270° (12 o'clock again).
                start += sweep
            }
        }
    }
}

@Composable
private fun SecurityPage(model: AppViewModel) {
    val ctx = LocalContext.current
    // The returned lambda only opens the confirmation dialog that rememberLogoutAction itself
    // composes; logout happens only on confirm.
    val askLogout = rememberLogoutAction(model)
    val appVer = AppVersionGate.myName(ctx)
    val accentNow = accent

    PageFrame(title = tr("امنیت و دستگاه‌ها", "Security and devices")) {
        // ── This device + logout ───────────────────────────────────
        GroupHeader(tr("این دستگاه", "This device"))
        GroupCard {
            // App version and this device's model at a glance.
            SettingRow(deviceName(), appVer,
                Icons.Outlined.PhoneAndroid, accentNow)
            SettingRow(tr("خروج از این دستگاه", "Log out of this device"), tr("قطع نشست و اعلان‌های این گوشی", "Ends the session and this phone's notifications"),
                Icons.AutoMirrored.Outlined.ExitToApp, Pal.red, trailing = { RowChevron() }) { askLogout() }
        }
        GroupNote(tr("ورود به حساب فقط با کد پیامکی به شماره خودتان انجام می‌شود. خروج، اعلان‌های این گوشی را هم قطع می‌کند.", "Logging in only works with an SMS code sent to your own number. Logging out also stops this phone's notifications."))

        // ── Login number ───────────────────────────────────────────
        val nav = LocalNav.current
        GroupHeader(tr("شماره ورود", "Login number"))

        GroupCard {
            // Current login number.
            SettingRow(tr("شماره ورود", "Login number"), prettyPhone(phoneOf(model, ctx)) ?: "—",
                Icons.Outlined.AlternateEmail, accentNow)
            SettingRow(tr("تغییر شماره ورود", "Change login number"), tr("با کد پیامکی شماره جدید", "Verify the new number with an SMS code"),
                Icons.Outlined.Phone, accentNow, trailing = { RowChevron() }) {
                // This route comes back through SettingsPage's "phone" branch and opens
                // PhoneChangePage.
                nav.push(Route.Settings("phone"))
            }
        }

        // ── Other devices ──────────────────────────────────────────
        // Other sessions are listed and signed out on the website; the
        // row below points the way.
        GroupHeader(tr("دستگاه‌های دیگر", "Other devices"))
        GroupCard {
            // Opens the website's security page (SecurityManageDevicesRow).
            SecurityManageDevicesRow(ctx, model)
        }
        GroupNote(tr("فهرست دستگاه‌های دیگر و بیرون کردنشان فعلا از سایت انجام می‌شود (حساب کاربری، امنیت).", "For now, other devices are listed and signed out on the website (Account, Security)."))
    }
}

/** A readable device label: the model, prefixed with the maker unless
 *  the model already starts with it, with its first letter capitalised;
 *  "Android" when nothing is left. */
internal fun deviceName(): String {
    // Blank or missing Build fields become empty strings, so the checks below never see null.
    val man = (Build.MANUFACTURER ?: "").trim()
    val model = (Build.MODEL ?: "").trim()
    // The maker is prepended only when it is present and the model does not already start with it,
    // ignoring case. For example, maker "abc" with model "Abc 7" stays "Abc 7", while maker "abc"
    // with model "Z9" becomes "abc Z9", then "Abc Z9". When both are blank the result is "", which
    // turns into "Android".
    val name = if (man.isNotEmpty() && !model.startsWith(man, ignoreCase = true)) "$man $model" else model
    return name
        .replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.US) else it.toString() }
        .ifBlank { "Android" }
}

@Composable
private fun BasisPage(vm: AppViewModel) {
    val accent = com.lanvinix.marketpulse.v6.accent
    // The current basis is loaded once on entry to the page; the rows below read the view model's
    // state.
    LaunchedEffect(Unit) { vm.loadPriceBasis() }
    PageFrame(tr("مبنای قیمت", "Price basis")) {
        GroupHeader(tr("مبنای محاسبه", "Calculation basis"))
        GroupCard {
            for (basis in listOf(Api.Basis.Close, Api.Basis.Final)) {
                // No row shows the check mark while a switch is in progress, so the mark never
                // points at a basis that has not been applied yet.
                val active = vm.summaryPriceBasis == basis && !vm.priceBasisSwitching
                Row(
                    Modifier.fillMaxWidth().tap { if (!vm.priceBasisSwitching) vm.selectPriceBasis(basis) }.padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    T(basisLabel(basis), tg(15f, FontWeight.Medium))
                    Spacer(Modifier.weight(1f))
                    if (active) T("✓", style = tg(17f, FontWeight.Bold, accent))
                }
            }
        }
        // Describes the basis the current summary was calculated with.
        val applied: Api.Basis? = vm.summaryPriceBasis
        // The order of the branches matters. A running switch wins over everything else, and a
        // null basis shows no line. The fallback text comes before the basis-specific texts,
        // because it replaces them even when Final was requested.
        val appliedLabel = when {
            vm.priceBasisSwitching -> tr("در حال به‌روزرسانی…", "Updating…")
            applied == null -> null
            vm.summaryPriceBasisFallback -> tr("ارقام ثبت‌شده این جلسه فقط با قیمت آخرین معامله موجود است؛ عددهای پورتفو با همان حساب شده‌اند. از جلسه بعد قیمت پایانی هم ثبت می‌شود.", "This session's records only have last trade prices, so the portfolio figures use them. From the next session the closing price is recorded too.")
            applied == Api.Basis.Final -> tr("سود و زیان با قیمت پایانی حساب شده است.", "Profit and loss is calculated with the closing price.")
            else -> tr("سود و زیان با قیمت آخرین معامله حساب شده است.", "Profit and loss is calculated with the last trade price.")
        }
        if (appliedLabel != null) {
            Row(
                Modifier.fillMaxWidth().padding(start = 28.dp, top = 10.dp, end = 28.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                if (vm.priceBasisSwitching) {
                    CircularProgressIndicator(Modifier.size(14.dp), accent, strokeWidth = 1.5.dp)
                }
                T(appliedLabel, tg(13.5f, FontWeight.Medium, TgC.text2, 21f))
            }
        }
        // A reported error is shown below the status line and does not replace it.
        vm.priceBasisError?.let { msg ->
            T(msg, tg(13.5f, color = Pal.red, lineHeight = 21f), modifier = Modifier.padding(start = 28.dp, top = 8.dp, end = 28.dp))
        }
        GroupHeader(tr("تفاوت چیست؟", "What is the difference?"))
        GroupCard {
            Text("• " + tr("«قیمت آخرین معامله»: بر اساس آخرین معامله‌ای که برای نماد ثبت شده — نوسان بیشتر؛ برای نماد‌های بی‌معامله از قیمت پایانی استفاده می‌شود.", "“Last trade price”: based on the last trade recorded for the symbol — more volatile; for symbols without trades, the closing price is used."),
                style = tg(14f, color = TgC.text2, lineHeight = 22f))
            Text("• " + tr("«قیمت پایانی»: فقط بر اساس قیمت پایانی رسمی نماد حساب می‌شود و به آخرین معامله وابسته نیست — برای کسانی که این روش را بهتر می‌شناسند.", "“Closing price”: calculated only from the official closing price and not tied to the last trade — for those who know this method better."),
                style = tg(14f, color = TgC.text2, lineHeight = 22f))
            T(tr("تفاوت درصدی دو روش در پایان معاملات همضایع، بر اساس داده‌های چند سال ایران: سهام‌ها کمتر از ۱٪ | صندوق‌های طلا کمتر از ۰٫۴٪ | اختیار معامله تا ۳٫۵٪ | آتی سکه گاهی تا ۱۵٪ (در روزهای پر نوسان) | آتی بازارهای دیگر: کمتر از ۳٪.", "Percentage difference between the two methods at the end of the main session, based on several years of Iranian market data: stocks less than 1% | gold funds less than 0.4% | options up to 3.5% | coin futures sometimes up to 15% (on volatile days) | other futures: less than 3%."),
                style = tg(13f, color = TgC.text3, lineHeight = 20f))
        }
        GroupNote(tr(
            "این انتخاب روی «سبد مدیر» و «خرید من» هر دو اثر دارد و برای دستگاه‌های دیگر شما هم ذخیره می‌شود.",
            "This choice applies to both the manager's basket and My holdings, and is saved for your other devices too.",
        ))
    }
}

// Shows the older profile-based settings screen under the new top bar, laid out right-to-left.
@Composable
private fun LegacyPage(vm: AppViewModel) {
    val nav = LocalNav.current
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxSize().background(TgC.groupBg)) {
        TopBar(tr("تنظیمات نسخه 5", "Version 5 settings"), { nav.popAnimated(scope) }, tr("همه تنظیمات به شکل قبلی", "Every setting in the previous layout"))
        // The weight modifier is handed to ProfileScreen, so the older screen fills the height
        // below the top bar.
        val fill = Modifier.weight(1f).fillMaxWidth()
        // Only ProfileScreen is forced right-to-left; the top bar above keeps the app's current
        // direction.
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
            ProfileScreen(vm, fill)
        }
    }
}

/** The basis name as the settings show it: last trade for [Api.Basis.Close], closing price for
 *  [Api.Basis.Final]. */
internal fun basisLabel(basis: Api.Basis): String = when (basis) {
    Api.Basis.Close -> L.t("آخرین معامله", "Last trade")
    Api.Basis.Final -> L.t("قیمت پایانی", "Closing price")
}

/** Leading mark of the last-trade row: chosen while that basis is the one in use. */
@Composable
internal fun LastTradeIcon(vm: AppViewModel) = RadioMark(vm.priceBasis == Api.Basis.Close)

/** Leading mark of the closing-price row. */
@Composable
internal fun ClosingPriceIcon(vm: AppViewModel) = RadioMark(vm.priceBasis == Api.Basis.Final)

/** Opens [url], in the app when it is one of ours, else in the browser; a toast says so when
 *  nothing can open it. */
internal fun openUrl(context: Context, url: String, vm: AppViewModel) {
    // Rich.openUrl reports false when nothing can open the link. Only then is a toast shown, with
    // false as its second argument.
    if (!Rich.openUrl(context, url)) {
        vm.showToast(L.t("برنامه‌ای برای باز کردن این لینک پیدا نشد", "No app found to open this link"), false)
    }
}

/**
 * The settings' log-out action: it asks first, then logs out through the view model. Once the
 * settings leave the screen for the login page, [LogoutDisposable] empties the page stack and
 * selects the chats tab for the next login.
 */
@Composable
internal fun rememberLogoutAction(vm: AppViewModel): () -> Unit {
    val nav = LocalNav.current
    // Both flags live only for as long as the calling page stays in composition.
    val ask = remember { mutableStateOf(false) }
    val leaving = remember { mutableStateOf(false) }
    // Keyed on the navigator, so the disposal is registered again if the navigator instance
    // changes. leaving is set only in onConfirm, before vm.logout(), so it is already true by the
    // time a logout causes the disposal.
    DisposableEffect(nav) { LogoutDisposable(nav, leaving) }
    if (ask.value) {
        TgDialog(
            title = tr("خروج از حساب؟", "Log out?"),
            message = tr(
                "نشست این گوشی بسته می‌شود و اعلان‌ها دیگر به آن نمی‌رسند. ورود دوباره با کد پیامکی است.",
                "This phone's session ends and notifications stop reaching it. Logging in again takes an SMS code.",
            ),
            confirm = tr("خروج", "Log out"),
            destructive = true,
            onConfirm = {
                ask.value = false
                leaving.value = true
                vm.logout()
            },
            onDismiss = { ask.value = false },
        )
    }
    // remember returns the same lambda on every recomposition. Calling it only sets ask, and the
    // dialog appears on the next composition.
    return remember { { ask.value = true } }
}

/**
 * LocalContext can be a ContextWrapper around the Activity, so the chain of base contexts is
 * followed until an Activity is found. The result is null if the chain ends without one. tailrec
 * turns the recursion into a loop.
 */
private tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}
