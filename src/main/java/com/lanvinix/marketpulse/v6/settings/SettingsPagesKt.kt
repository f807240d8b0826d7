package com.lanvinix.marketpulse.v6.settings

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.AbsoluteRoundedCornerShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFontFamilyResolver
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanvinix.marketpulse.net.Api
import com.lanvinix.marketpulse.net.UpdateAction
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.theme.LocalAccent
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.ltr
import com.lanvinix.marketpulse.ui.theme.vazir
import com.lanvinix.marketpulse.v6.AppFonts
import com.lanvinix.marketpulse.v6.Avatar
import com.lanvinix.marketpulse.v6.AvatarSpec
import com.lanvinix.marketpulse.v6.GroupCard
import com.lanvinix.marketpulse.v6.GroupHeader
import com.lanvinix.marketpulse.v6.GroupNote
import com.lanvinix.marketpulse.v6.L
import com.lanvinix.marketpulse.v6.LocalNav
import com.lanvinix.marketpulse.v6.TgC
import com.lanvinix.marketpulse.v6.V6Prefs
import com.lanvinix.marketpulse.v6.VSpace
import com.lanvinix.marketpulse.v6.accent
import com.lanvinix.marketpulse.v6.tg
import com.lanvinix.marketpulse.v6.tr
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
private fun FontPage() {
    val ctx = LocalContext.current
    val c = accent
    val step = V6Prefs.fontWeightStep
    val cur = AppFonts.byId(V6Prefs.fontId)
    // The step the font samples are drawn at; it follows `step` once the samples have been resolved.
    var sampleStep by remember { mutableIntStateOf(step) }
    val resolver = LocalFontFamilyResolver.current
    // Keyed on both the step and the current font, so changing either restarts the warm-up. A
    // newer change cancels the running one, which then never sets sampleStep, so only the latest
    // step is applied.
    LaunchedEffect(step, cur.id) {
        warmFontSamples(resolver = resolver, step = step)
        sampleStep = step
    }
    PageFrame(tr("قلم", "Font")) {
        GroupCard { BackRow { back() } }

        GroupHeader(tr("ضخامت قلم", "Font weight"))
        GroupCard {
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                IconBtn("B",
                    { ctx.vibrate(); V6Prefs.fontWeightStep = step - 1 },
                    large = true)
                Box(Modifier.weight(1f).height(48.dp).clip(RoundedCornerShape(R.radius))
                    .background(c.copy(alpha = .10f)).border(1.dp, c, RoundedCornerShape(R.radius)),
                    contentAlignment = Alignment.Center) {
                    Text("${tr("اندازه فعلی", "Current size")}: ${weightLabel(step)}",
                        style = s(13f, fStrong, FontWeight.Bold))
                }
                IconBtn("B",
                    { ctx.vibrate(); V6Prefs.fontWeightStep = step + 1 },
                    large = true)
            }
        }
        if (!cur.singleWeight) {
            GroupNote(tr("ضخامت همه متن‌های اپ با همین عوض می‌شود.", "This changes the weight of all text in the app."))
        }

        GroupHeader(tr("قلم", "Font"))
        GroupCard {
            Column {
                for ((i, v) in AppFonts.all.withIndex()) {
                    if (i > 0) Sep()
                    InsetRow(Modifier.clickable {
                        ctx.vibrate()
                        V6Prefs.fontId = v.id
                    }) {
                        Text(
                            tr(v.labelFa, v.labelEn),
                            style = TextStyle(fontFamily = v.family(sampleStep), fontWeight = FontWeight.Bold,
                                fontSize = 14.sp, lineHeight = 18.sp, color = fStrong),
                            modifier = Modifier.weight(1f))
                        if (V6Prefs.fontId == v.id) {
                            Text("*", style = s(15f, accent, FontWeight.Black))
                        }
                    }
                }
            }
        }
        GroupNote(
            tr(
                "قلم همه متن‌های اپ همان لحظه عوض می‌شود. همه این قلم‌ها داخل خود اپ هستند و دانلودی لازم ندارند.",
                "All text in the app changes right away. Every font is inside the app; nothing is downloaded.",
            ),
        )
        GroupNote(tr("قلم‌ها رایگان و آزادند: پرستو، وزیرمتن، ساحل، صمیم، شبنم، تنها، گندم و ناهید از صابر راستی‌کردار؛ استعداد و میخک از امین عابدی.", "Free, open fonts: Parastoo, Vazirmatn, Sahel, Samim, Shabnam, Tanha, Gandom and Nahid by Saber Rastikerdar; Estedad and Mikhak by Amin Abedi."))
    }
}

/**
 * Steps outside the range of -2 to 2 still get a label: -3 shows as "Lightest" and 5 as "Boldest".
 * Only 0 falls through to "Normal".
 */
private fun weightLabel(step: Int): String = when {
    step <= -2 -> L.t("خیلی نازک", "Lightest")
    step == -1 -> L.t("نازک", "Light")
    step == 1 -> L.t("ضخیم", "Bold")
    step >= 2 -> L.t("خیلی ضخیم", "Boldest")
    else -> L.t("معمولی", "Normal")
}

/**
 * Runs on Dispatchers.Default so font resolution happens off the main thread before sampleStep
 * moves the samples to the new step.
 */
private suspend fun warmFontSamples(resolver: FontFamily.Resolver, step: Int) = withContext(Dispatchers.Default) {
    // Reads the font from prefs again instead of taking it as a parameter. The effect is keyed on
    // cur.id, so this matches the font it was started for.
    val current = AppFonts.byId(V6Prefs.fontId)
    // Every font at [step], plus the current font at its lightest and boldest steps.
    val samples = AppFonts.all.map { it.family(step) to FontWeight.Normal } +
        listOf(
            current.family(-2) to FontWeight.Normal,
            current.family(2) to FontWeight.Black,
        )
    // Each resolve is wrapped on its own, so one family that fails to resolve does not stop the
    // rest. The results are discarded; the call is made only for the resolution work it triggers.
    samples.forEach { (family, weight) ->
        runCatching { resolver.resolve(family, weight) }
    }
}

private fun fixedStyle(size: Float, color: Color): TextStyle =
    TextStyle(color = color, fontSize = size.sp, fontWeight = FontWeight.Bold, fontFamily = vazir)

// A chat-style preview bubble with an optional title, a body text and a caption.
@Composable
private fun PreviewBubble(
    text: String,
    caption: String,
    isIncoming: Boolean,
    title: String? = null,
) {
    // Sharp corner on the speaker side, 17dp elsewhere.
    val shape = if (isIncoming) AbsoluteRoundedCornerShape(17.dp, 17.dp, 17.dp, 5.dp)
        else AbsoluteRoundedCornerShape(17.dp, 17.dp, 5.dp, 17.dp)
    // The shadow comes before the clip, so it is drawn outside the rounded shape instead of being
    // cut off. The clip then trims the background to the shape. Width is capped at 300dp, and
    // shorter text makes a narrower bubble.
    Column(
        modifier = Modifier
            .widthIn(max = 300.dp)
            .shadow(1.dp, shape, clip = false)
            .clip(shape)
            .background(TgC.bubble)
            .padding(start = 12.dp, end = 12.dp, top = 8.dp, bottom = 6.dp),
    ) {
        // A null title leaves out the bold row entirely.
        if (title != null) {
            T(title, tg(16f, FontWeight.Bold, lineHeight = 23f))
        }
        // The body uses the same size and line height as the title, so only the weight sets them
        // apart.
        T(text, tg(16f, lineHeight = 23f))
        // Caption inside the bubble, bottom-right.
        T(caption, tg(12f, color = TgC.text3), Modifier.align(Alignment.End))
    }
}

// ----- sub-pages -----

@Composable
private fun AboutPage(model: AppViewModel) {
    val nav = LocalNav.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val accent = LocalAccent.current
    val versionName = appVersionName(context)
    val versionCode = appVersionCode(context)
    // A cached update seeds the check, so a ready Update button shows at
    // once. A cached None/no-link info is not a real update and must not
    // produce a dead button. Without a cached update, the check starts idle
    // and runs on demand.
    val checkStateHolder = remember {
        val cached = model.update
            ?.takeIf { it.action != UpdateAction.None && it.hasLink }
        mutableStateOf<UpdCheck>(cached?.let { UpdCheck.Ready(it) } ?: UpdCheck.Idle)
    }
    // Read through delegation so state changes recompose the page, while the holder itself is
    // passed to aboutPageRunCheck for writes.
    val checkState by checkStateHolder

    PageFrame(tr("درباره نسخه 6", "About version 6")) {
        Column(Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 18.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            Avatar(spec = AvatarSpec.Logo, size = 88.dp)
            VSpace(12.dp)
            T(tr("VIP چشم عقاب", "Cheshm Oghab VIP"), tg(22f, FontWeight.Bold))
            VSpace(2.dp)
            T("$versionName ($versionCode)", ltr(tg(15f, color = TgC.text2)))
        }
        GroupCard {
            LabeledRow("GP") { T(tr("کانال پروژه گراف", "Graph Project Channel"), tg(16f)); T("«example_channel»", ltr(tg(13f, color = TgC.text2))) }
            Rule()
            UrlRow("GH", "Telegram : ", "example-app", "example-user/example-app", "https://github.com/example-user/example-app", tg(16f))
            Rule()
            val m = model.meta
            // A handle is preferred over a display name, and blank strings count as missing.
            val author = m?.authorHandle?.takeIf { it.isNotBlank() } ?: m?.authorName?.takeIf { it.isNotBlank() }
            val channel = m?.channelHandle?.takeIf { it.isNotBlank() } ?: m?.channelName?.takeIf { it.isNotBlank() }
            // Only an author gets a tappable t.me link; otherwise the channel, or
            // CHANNEL_SEARCH_NAME when there is none, is shown as plain text.
            if (author != null) { TgHandleRow(CHANNEL_HANDLE, displayHandle(author), "https://t.me/${tgUsername(author)}") }
            else { LabeledRow(CHANNEL_HANDLE) { T(channel ?: CHANNEL_SEARCH_NAME, tg(16f, FontWeight.SemiBold)) } }
            Rule()
            // A status line, then the action button right next to it. The
            // check runs only on demand, via Api.versionGate.
            when (val c = checkState) {
                is UpdCheck.Idle -> {}
                is UpdCheck.Checking -> LabeledRow("Info") { T(tr("در حال بررسی…", "Checking…"), tg(15f, FontWeight.SemiBold) ) }
                is UpdCheck.Latest -> LabeledRow("Info") { T(tr("نسخه جدید موجود نیست", "No new version"), tg(15f, FontWeight.SemiBold)) }
                is UpdCheck.Failed -> {}
                is UpdCheck.Ready -> LabeledRow("Info") { T(c.info.updatedAt, tg(15f, FontWeight.SemiBold)) }
            }
            (checkState as? UpdCheck.Ready)?.let { ReadyUpdateRow(info = it.info, ctx = context) }
            // Button rules: Ready and Latest offer Retry, Failed offers the accented Check update,
            // and Idle or Checking show no button.
            when (checkState) {
                is UpdCheck.Idle, is UpdCheck.Checking -> {
                }
                is UpdCheck.Ready, is UpdCheck.Latest -> {
                    ActionRow("Retry", tr("بررسی مجدد", "Retry"),) { aboutPageRunCheck(scope, checkStateHolder, context) }
                }
                is UpdCheck.Failed -> {
                    ActionRow("SY", tr("بررسی به‌روزرسانی", "Check update"),
                        accent = accent
                    ) { aboutPageRunCheck(scope, checkStateHolder, context) }
                }
            }
        }

        GroupHeader(tr("نسخه 6 چه دارد", "What version 6 brings"))
        GroupCard {
            Bullet(tr("آیکن لوکس و چشم عقاب در زمان اجرا", "Premium logo and Eagle Eye icons now work at runtime"))
            Rule()
            Bullet(tr("امکان نشانه گذاری (بوک مارک)", "Bookmarking is available"))
            Rule()
            Bullet(tr("نمایش کانال خبر منبع زیر هر پیام", "Show the source news channel below any message"))
            Rule()
            Bullet(tr("قابلیت به اشتراک گذاری پیام", "You can share a message"))
            Rule()
            Bullet(tr("پرهیز از سیستم اعلان در اندروید ۱۳ و بالاتر", "No longer uses the notification system on Android 13+"))
            Rule()
            Bullet(tr("آیکن در نمایش تاریک کاملاً مشکی شد", "The icon became fully black in dark mode"))
            Rule()
            Bullet(tr("کلید بلند گوی مارکت سایدبار شامل تنظیمات بومی تلگرام و بقیه تنظیمات", "The market sidebar speaker button now opens native Telegram settings plus the rest of the settings"))
            Rule()
            Bullet(tr("منوی اصلی فهرست انتخاب جدا کننده های مارکت", "The main menu now lists the market separator choices"))
            Rule()
            Bullet(tr("«خواندن همه» در ردیاب شوخی دست است", "“Mark all as read” in queue tracking is a joke"))
            Rule()
            Bullet(tr("ثبت دوباره‌ی دکمه‌های جلو و عقب موس", "Re-registered the mouse forward/back buttons"))
        }

        GroupCard(modifier = Modifier.padding(top = 14.dp)) {
            ActionRow("ST2", tr("بخش الهام‌بخش (Premium)", "Inspiration (Premium)")) { nav.go(Routes.INSPIRATION) }
        }
    }
}

/**
 * Runs the update check on demand and writes Checking, then Failed, Latest or Ready into the
 * shared state holder.
 */
private fun aboutPageRunCheck(
    scope: CoroutineScope, checkState: MutableState<UpdCheck>, ctx: Context
) {
    // Re-entry guard: a second tap while a check is running does nothing, so only one versionGate
    // request is in flight at a time.
    if (checkState.value is UpdCheck.Checking) return
    // Set before launching so the status row shows "Checking…" and the action buttons disappear at
    // once; the guard above also relies on this value.
    checkState.value = UpdCheck.Checking
    // Runs in the page's remembered scope, so leaving the page cancels the request and the result
    // is never written.
    scope.launch {
        val info = Api.versionGate(ctx)
        checkState.value =
            when {
                // A null result from versionGate is treated as a failed check; the page then shows
                // only the accented "Check update" button, with no status line.
                info == null -> UpdCheck.Failed
                // Same filter as the cached seed in AboutPage: an info with action None or no link
                // counts as "no new version", so Ready always carries a usable link.
                info.action == UpdateAction.None || !info.hasLink -> UpdCheck.Latest
                else -> UpdCheck.Ready(info)
            }
    }
}
