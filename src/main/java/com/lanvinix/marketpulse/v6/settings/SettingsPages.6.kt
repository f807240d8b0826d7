package com.lanvinix.marketpulse.v6.settings

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Language
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.v6.GroupCard
import com.lanvinix.marketpulse.v6.GroupNote
import com.lanvinix.marketpulse.v6.Segmented
import com.lanvinix.marketpulse.v6.TgIcon
import com.lanvinix.marketpulse.v6.TgIcons
import com.lanvinix.marketpulse.v6.V6Prefs
import com.lanvinix.marketpulse.v6.press
import com.lanvinix.marketpulse.v6.tr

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
        Pal.AccentOptions.forEach { c ->
            val col = Pal.accentFor(c, !Pal.isLight)
            val sel = c == model.accent
            // Modifier order matters here. The border wraps the full 42dp circle, and press sits
            // before padding so the whole circle is tappable. When selected, the larger 5dp inset
            // leaves a visible gap between the border ring and the fill.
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
    val rtl = LocalLayoutDirection.current == androidx.compose.ui.unit.LayoutDirection.Rtl
    val options = buildList {
        val l = "left" to tr("چپ", "Left")
        val r = "right" to tr("راست", "Right")
        // A Row lays out its first child on the right under RTL, so "right" is added first there.
        // That keeps each segment on the physical side it names, whatever the layout direction.
        if (rtl) { add(r); add(l) } else { add(l); add(r) }
    }
    // Only the "left"/"right" keys are stored, so the saved side does not depend on the interface
    // language.
    Segmented(options, V6Prefs.bubbleSide, { V6Prefs.setBubbleSide(context, it) })
}

/** صفحهٔ «زبان» — فقط زبان واسط اپ (کل محتوا فارسی می‌ماند). */
@Composable
private fun LangPage() {
    val ctx = LocalContext.current
    PageFrame(tr("زبان", "Language")) {
        GroupCard(content = {
            SRow(
                Icons.Outlined.Language, null, tr("زبان اپ", "App language"),
                trailing = {
                    Segmented(
                        options = listOf("fa" to "فارسی", "en" to "English"),
                        value = V6Prefs.uiLang,
                        onChange = { LangRestorer.setLang(ctx, it) },
                    )
                },
            )
        })
        GroupNote(
            tr("فقط ظاهر اپ عوض می‌شود؛ محتوای منتشرشده (سیگنال، نکته، ویس) همان فارسی می‌ماند. چند صفحه نسخه 5 هم هنوز فقط فارسی‌اند.",
               "Only the app interface changes; published content (signals, notes, voice) stays in Persian. A few version 5 screens are still Persian only.")
        )
    }
}
