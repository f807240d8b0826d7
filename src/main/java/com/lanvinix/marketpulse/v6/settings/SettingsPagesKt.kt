/*
 * Builds two settings sub-pages in Compose: a font page, where the user picks an app font and a
 * weight step, and an about page, which shows the installed version and runs an update check on
 * demand. FontPage reads the font id and weight step from V6Prefs. It warms the matching font
 * families off the main thread and only then moves the step its sample rows use. AboutPage keeps
 * an UpdCheck value in a remembered state holder. runCheck moves that value to Checking, then to
 * Failed, Latest or Ready once Api.versionGate answers. The small helpers turn weight steps and
 * text scales into labels and styles.
 */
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
import com.lanvinix.marketpulse.net.AppVersionGate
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
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
internal fun FontPage() {
    val ctx = LocalContext.current
    val c = accent
    val step = V6Prefs.fontWeightStep
    val cur = AppFonts.byId(V6Prefs.fontId)
    // The step the font samples are drawn at; it follows `step` once the samples have been resolved.
    val sampleStep = remember { mutableIntStateOf(step) }
    val resolver = LocalFontFamilyResolver.current
    // The effect is keyed on both the step and the font id, so a change to either cancels any
    // running warm-up and starts a new one.
    LaunchedEffect(step, cur.id) {
        warmFontSamples(resolver = resolver, step = step)
        // This runs only after the warm-up returns, so the sample rows keep the old step until the
        // new families are resolved. If the effect is cancelled first, this line is never reached.
        sampleStep.intValue = step
    }
    PageFrame(tr("قلم", "Font")) {
        GroupHeader(tr("ضخامت قلم", "Font weight"))
        // The weight slider, or a note for a font with a single weight (FontPageGroupContent).
        GroupCard { with(FontPageGroupContent(cur, step, ctx, c)) { invoke() } }
        // A font with a single weight gets no slider, so the note about changing the weight of all
        // text is left out too.
        if (!cur.singleWeight) {
            GroupNote(tr("ضخامت همه متن‌های اپ با همین عوض می‌شود.", "This changes the weight of all text in the app."))
        }

        GroupHeader(tr("قلم", "Font"))
        // One row per font, its name in its own face and a sample at [sampleStep] (FontOptionRows).
        GroupCard { FontOptionRows(ctx, sampleStep) }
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
 * Steps outside -2..2 are clamped to the end labels. For example, 3 gives "Boldest", -5 gives
 * "Lightest", and 0 falls through to "Normal".
 */
internal fun weightLabel(step: Int): String = when {
    step <= -2 -> L.t("خیلی نازک", "Lightest")
    step == -1 -> L.t("نازک", "Light")
    step == 1 -> L.t("ضخیم", "Bold")
    step >= 2 -> L.t("خیلی ضخیم", "Boldest")
    else -> L.t("معمولی", "Normal")
}

/**
 * Resolution runs on Dispatchers.Default, so the caller's thread is not blocked. Each call
 * resolves one sample per font plus two for the current font; with 12 fonts that is 14
 * resolutions.
 */
internal suspend fun warmFontSamples(resolver: FontFamily.Resolver, step: Int) = withContext(Dispatchers.Default) {
    val current = AppFonts.byId(V6Prefs.fontId)
    // Every font at [step], plus the current font at its lightest and boldest steps.
    val samples = AppFonts.all.map { it.family(step) to FontWeight.Normal } +
        listOf(
            current.family(-2) to FontWeight.Normal,
            current.family(2) to FontWeight.Black,
        )
    // Each resolve is wrapped separately, so one failing family is dropped silently and the rest
    // are still warmed.
    samples.forEach { (family, weight) ->
        runCatching { resolver.resolve(family, weight) }
    }
}

/**
 * The family is fixed to vazir in bold, so text styled with this ignores the font and weight the
 * user picks on the font page.
 */
internal fun fixedStyle(size: Float, color: Color): TextStyle =
    TextStyle(color = color, fontSize = size.sp, fontWeight = FontWeight.Bold, fontFamily = vazir)

/** True when [a] and [b] differ by less than a slider step's rounding. */
internal fun near(a: Float, b: Float): Boolean = abs(a - b) < 0.005f

/** A text scale as a whole percentage, e.g. 1.15 → "115٪" ("115%" in English). */
internal fun percentOf(scale: Float): String {
    // roundToInt rounds half up, so a scale of 0.875 gives 87.5, which becomes 88.
    val pct = (scale * 100).roundToInt()
    // The Persian text uses the Arabic percent sign, and the English text uses the ASCII one.
    return L.t("$pct٪", "$pct%")
}

// A chat-style preview bubble with an optional title, a body text and a caption.
@Composable
internal fun PreviewBubble(
    text: String,
    caption: String,
    isIncoming: Boolean,
    title: String? = null,
) {
    // Sharp corner on the speaker side, 17dp elsewhere.
    val shape = if (isIncoming) AbsoluteRoundedCornerShape(17.dp, 17.dp, 17.dp, 5.dp)
        else AbsoluteRoundedCornerShape(17.dp, 17.dp, 5.dp, 17.dp)
    // Modifier order matters here. The shadow comes before clip so that it is drawn outside the
    // clipped shape. Padding comes last, so it is space inside the coloured bubble rather than a
    // margin around it.
    Column(
        modifier = Modifier
            .widthIn(max = 300.dp)
            .shadow(1.dp, shape, clip = false)
            .clip(shape)
            .background(TgC.bubble)
            .padding(start = 12.dp, end = 12.dp, top = 8.dp, bottom = 6.dp),
    ) {
        // With no title, the body is the first line in the bubble.
        if (title != null) {
            T(title, tg(16f, FontWeight.Bold, lineHeight = 23f))
        }
        T(text, tg(16f, lineHeight = 23f))
        // Caption inside the bubble, bottom-right.
        T(caption, tg(12f, color = TgC.text3), Modifier.align(Alignment.End))
    }
}

// ----- sub-pages -----

@Composable
internal fun AboutPage(model: AppViewModel) {
    val nav = LocalNav.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val accent = LocalAccent.current
    // Both values describe the installed app; they are shown under the logo and passed on to the
    // check row.
    val versionName = AppVersionGate.myName(context)
    val versionCode = AppVersionGate.myCode(context)
    // A cached update seeds the check, so a ready Update button shows at
    // once. A cached None/no-link info is not a real update and must not
    // produce a dead button. Without a cached update, the check starts idle
    // and runs on demand.
    val checkStateHolder = remember {
        // Ready is only seeded from a cached update that has a real action and a link, which is
        // the same filter runCheck uses.
        val cached = model.update
            ?.takeIf { it.action != UpdateAction.None && it.hasLink }
        mutableStateOf<UpdCheck>(cached?.let { UpdCheck.Ready(it) } ?: UpdCheck.Idle)
    }
    PageFrame(tr("درباره نسخه 6", "About version 6")) {
        Column(Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 18.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            Avatar(spec = AvatarSpec.Logo, size = 88.dp)
            VSpace(12.dp)
            T(tr("VIP چشم عقاب", "Cheshm Oghab VIP"), tg(22f, FontWeight.Bold))
            VSpace(2.dp)
            T("$versionName ($versionCode)", ltr(tg(15f, color = TgC.text2)))
        }
        // Installed version and the on-demand update check (AboutCheckRow).
        GroupCard { AboutCheckRow(accent, context, model, scope, versionName, versionCode, checkStateHolder)(this) }

        GroupHeader(tr("نسخه 6 چه دارد", "What version 6 brings"))
        GroupCard { GroupCardNote() }

        // The extra top padding separates this card from the feature card above it.
        GroupCard(modifier = Modifier.padding(top = 14.dp)) {
            AboutLegacyRow(nav)(this)
        }
    }
}

/**
 * This drives the checkState shared with AboutPage through Idle or Ready, then Checking, then a
 * final state. The caller's scope owns the request.
 */
internal fun runCheck(
    scope: CoroutineScope, checkState: MutableState<UpdCheck>, ctx: Context
) {
    // A check already in flight makes repeated taps do nothing, so only one versionGate request
    // runs at a time.
    if (checkState.value is UpdCheck.Checking) return
    // The value is set to Checking before launch, so a second call in the same frame already sees
    // it and returns.
    checkState.value = UpdCheck.Checking
    scope.launch {
        val info = Api.versionGate(ctx)
        checkState.value =
            when {
                // A null result from versionGate is shown as a failed check.
                info == null -> UpdCheck.Failed
                // No action or no link counts as up to date. Because of this, every Ready state
                // built here or in AboutPage has a usable update to offer.
                info.action == UpdateAction.None || !info.hasLink -> UpdCheck.Latest
                else -> UpdCheck.Ready(info)
            }
    }
}
