package com.lanvinix.marketpulse.v6.settings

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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFontFamilyResolver
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanvinix.marketpulse.ui.theme.vazir
import com.lanvinix.marketpulse.v6.AppFonts
import com.lanvinix.marketpulse.v6.GroupCard
import com.lanvinix.marketpulse.v6.GroupHeader
import com.lanvinix.marketpulse.v6.GroupNote
import com.lanvinix.marketpulse.v6.L
import com.lanvinix.marketpulse.v6.V6Prefs
import com.lanvinix.marketpulse.v6.accent
import com.lanvinix.marketpulse.v6.tr
import kotlinx.coroutines.Dispatchers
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
