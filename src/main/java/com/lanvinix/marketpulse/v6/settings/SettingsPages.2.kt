package com.lanvinix.marketpulse.v6.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Brightness2
import androidx.compose.material.icons.rounded.FormatSize
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.UnfoldLess
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFontFamilyResolver
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.v6.GroupCard
import com.lanvinix.marketpulse.v6.GroupHeader
import com.lanvinix.marketpulse.v6.GroupNote
import com.lanvinix.marketpulse.v6.SystemBars
import com.lanvinix.marketpulse.v6.V6Prefs
import com.lanvinix.marketpulse.v6.accent
import com.lanvinix.marketpulse.v6.tr

@Composable
private fun LookPage(vm: AppViewModel) {
    val ctx = LocalContext.current
    val accent = accent
    // Scale is read once per composition. Writing textScale from the slider changes V6Prefs, and
    // the slider shows the new value on the next composition.
    val scale = V6Prefs.textScale
    val resolver = LocalFontFamilyResolver.current
    // Warms the font samples once at the current weight step.
    LaunchedEffect(Unit) { warmFontSamples(resolver, V6Prefs.fontWeightStep) }
    PageFrame(tr("ظاهر", "Appearance")) {
        // Live preview of the settings below.
        GroupCard { LookPreview() }

        GroupHeader(tr("اندازه متن", "Text size"))
        GroupCard {
            Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Icon(Icons.Rounded.FormatSize, null, tint = TextSecondary, modifier = Modifier.size(18.dp))
                    Text(tr("کوچک‌تر", "Smaller"), color = TextSecondary, fontSize = 12.sp)
                    Slider(
                        value = scale,
                        onValueChange = { V6Prefs.textScale = it },
                        valueRange = V6Prefs.TEXT_SCALE_MIN..V6Prefs.TEXT_SCALE_MAX,
                        modifier = Modifier.weight(1f),
                        colors = SliderDefaults.colors(thumbColor = accent, activeTrackColor = accent),
                    )
                    Text(tr("بزرگ‌تر", "Larger"), color = TextSecondary, fontSize = 12.sp)
                    Icon(Icons.Rounded.FormatSize, null, tint = TextPrimary, modifier = Modifier.size(26.dp))
                }
                // scaledSize(100) gives the current scale as a percentage of the default size. For
                // example, if it returns 115, then delta is 15 and the line reads "115% · +15". At
                // the default it reads "100% · default".
                val pct = V6Prefs.scaledSize(100)
                val delta = pct - 100
                val deltaText = when {
                    delta == 0 -> " · " + tr("پیش‌فرض", "default")
                    delta > 0 -> " · +$delta"
                    else -> " · $delta"
                }
                Text(
                    tr("متن کانال و پست‌ها $pct٪", "Channel and post text: $pct%")
                        .commaFa() + deltaText,
                    color = TextSecondary, fontSize = 12.sp, textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth(),
                )
                Text(
                    tr("…این یک پست نمونه است. بعد از تغییر، همهٔ پست‌ها و صفحهٔ کانال هم همین اندازه می‌شوند.", "…This is a sample post. When you change the size, every post and the channel screen follow."),
                    color = TextTertiary, fontSize = 11.sp,
                )
                // Reset is enabled whenever the scale is not exactly 1f, so any slider position
                // other than the default keeps it enabled.
                TextButton(
                    onClick = { V6Prefs.textScale = 1f },
                    enabled = V6Prefs.textScale != 1f,
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                ) {
                    // The label colour uses the same test as enabled, so a disabled reset button
                    // also looks muted.
                    Text(tr("بازگردانی به پیش‌فرض", "Reset to default"), color = if (V6Prefs.textScale == 1f) TextTertiary else accent)
                }
            }
        }
        GroupNote(tr("اندازه همه متن‌های اپ با همین عوض می‌شود.", "This changes the size of all text in the app."))

        GroupHeader(tr("قلم", "Font"))
        GroupCard {
            FontPicker()
        }

        GroupHeader(tr("تم", "Theme"))
        GroupCard {
            // Mode is read once, and each chip compares itself to it. Exactly one chip is selected
            // when mode is one of the three constants; otherwise no chip is.
            val mode = V6Prefs.themeMode
            Row(
                modifier = Modifier.fillMaxWidth().padding(10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                ThemeChip(
                    tr("خودکار", "Auto"),
                    NeutralAccent,
                    selected = mode == V6Prefs.THEME_AUTO,
                    modifier = Modifier.weight(1f),
                ) { V6Prefs.themeMode = V6Prefs.THEME_AUTO }
                ThemeChip(
                    tr("روشن", "Light"),
                    BearEmerald,
                    selected = mode == V6Prefs.THEME_LIGHT,
                    modifier = Modifier.weight(1f),
                ) { V6Prefs.themeMode = V6Prefs.THEME_LIGHT }
                ThemeChip(
                    tr("تاریک", "Dark"),
                    NeutralSteel,
                    selected = mode == V6Prefs.THEME_DARK,
                    modifier = Modifier.weight(1f),
                ) { V6Prefs.themeMode = V6Prefs.THEME_DARK }
            }
        }
        GroupNote(tr("«خودکار» از حالت روز و شب خود گوشی پیروی می‌کند.", "Auto follows your phone's day and night setting."))

        GroupHeader(tr("صفحه", "Screen"))
        GroupCard {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Icon(Icons.Rounded.Brightness2, null, tint = TextSecondary, modifier = Modifier.size(20.dp))
                // keepOn is read once so the caption and the switch reflect the same state.
                val keepOn = V6Prefs.keepScreenOn
                Column(modifier = Modifier.weight(1f)) {
                    Text(tr("روشن ماندن صفحه", "Keep screen on"), color = TextPrimary, fontSize = 13.sp)
                    // A null value means the last request was refused.
                    Text(
                        when {
                            keepOn == null -> tr("آخرین اقدام ناموفق بود؛ دوباره امتحان کن.", "Last attempt failed; try again.")
                            keepOn -> tr("وقتی یک کانال باز است، صفحه روشن می‌ماند.", "While a channel is open, the screen stays on.")
                            else -> tr("به حالت عادی قفل خودکار می‌ماند.", "Locks automatically as usual.")
                        },
                        color = TextTertiary, fontSize = 11.sp,
                    )
                }
                // keepOn is a nullable flag, and the switch is checked only when it is exactly
                // true. So a refused request (null) shows as off, and tapping the switch then asks
                // to turn it on again.
                Switch(
                    checked = keepOn == true,
                    onCheckedChange = { V6Prefs.keepScreenOn = it },
                    colors = SwitchDefaults.colors(checkedTrackColor = accent),
                )
            }
            // Read once so the switch shows one consistent value for this composition.
            val collapses = V6Prefs.collapseDayGap
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Icon(Icons.Rounded.UnfoldLess, null, tint = TextSecondary, modifier = Modifier.size(20.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(tr("کوتاه کردن فاصلهٔ چند روزه", "Condense multi-day gaps"), color = TextPrimary, fontSize = 13.sp)
                    // Builds the day-gap text from V6Prefs.gapThresholdsDays() followed by the
                    // unit word. The result goes into the caption below.
                    val gaps = buildString {
                        append("".ptList(V6Prefs.gapThresholdsDays()))
                        append(" ").append(tr("روز", "days"))
                    }
                    Text(
                        tr("بین پیام‌های $gaps", "Between messages $gaps apart")
                            .commaFa() + " " + tr(
                            "فقط یک نشانِ تاریخ می‌ماند.", "show a single date marker only.",
                        ),
                        color = TextTertiary, fontSize = 11.sp,
                    )
                }
                Switch(
                    checked = collapses,
                    onCheckedChange = { V6Prefs.collapseDayGap = it },
                    colors = SwitchDefaults.colors(checkedTrackColor = accent),
                )
            }
        }
        // Gesture navigation has no buttons, so it gets its own hint.
        val androidView = LocalView.current
        // Keyed on the view, the navigation mode is checked once per view rather than on every
        // recomposition. A mode change made while this page stays open is not picked up until the
        // view changes.
        val gestureNav = remember(androidView) { SystemBars.gestureNavigation(androidView) }
        val navHint = if (gestureNav) tr("گوشی شما با کشیدن انگشت کار می‌کند و دکمه‌ای ندارد؛ خط باریک پایین می‌ماند تا برگشت و رفتن به صفحه اصلی با یک بار کشیدن انجام شود.", "Your phone uses gesture navigation, so there are no buttons; the thin bottom line stays so back and home work with a single swipe.")
        else tr("با کشیدن انگشت از لبه پایین صفحه، دکمه‌ها چند لحظه پیدا می‌شوند.", "Swipe up from the bottom edge to show them for a moment.")
        GroupNote(navHint)

        GroupHeader(tr("رنگ اصلی", "Accent color"))
        GroupCard {
            AccentPicker(vm)
        }

        GroupHeader(tr("جای پیام‌های کانال", "Channel message side"))
        // This picker receives the context instead of the view model and is not wrapped in a
        // GroupCard here.
        BubbleSidePicker(ctx)
        GroupNote(tr("پیش‌نمایش بالای همین صفحه همان لحظه عوض می‌شود.", "The preview at the top of this page updates right away."))

        GroupHeader(tr("پخش", "Playback"))
        GroupCard {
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
