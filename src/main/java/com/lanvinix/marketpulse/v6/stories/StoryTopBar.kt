/*
 * A row of round icon buttons for the story editor that acts only by writing to MutableState
 * holders supplied by the caller, which decides what each change shows. Close is the one button
 * that checks dirty first. The palette button appears only for text stories and reflects its
 * toggle state.
 */
package com.lanvinix.marketpulse.v6.stories

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.lanvinix.marketpulse.v6.NavState
import com.lanvinix.marketpulse.v6.TgIcons
import com.lanvinix.marketpulse.v6.safeTopPadding
import com.lanvinix.marketpulse.v6.tr

import kotlinx.coroutines.CoroutineScope

// Top bar: close · palette (text stories only) · add text · story settings
@Composable
fun StoryTopBar(
    dirty: Boolean,
    nav: NavState,
    scope: CoroutineScope,
    confirmDiscard: androidx.compose.runtime.MutableState<Boolean>,
    kind: androidx.compose.runtime.MutableState<String>,
    palette: androidx.compose.runtime.MutableState<Boolean>,
    editing: androidx.compose.runtime.MutableState<Int?>,
    settings: androidx.compose.runtime.MutableState<Boolean>,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .safeTopPadding()
            .padding(horizontal = 6.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RoundIcon(
            TgIcons.close,
            tr("بستن", "Close"),
            false,
        ) {
            // With unsaved edits this only raises confirmDiscard, so leaving then depends on
            // whatever observes that flag; close runs directly only when nothing is dirty.
            if (dirty) confirmDiscard.value = true else close(nav, scope)
        }
        // The weighted spacer takes all free width, keeping close at the start and pushing the
        // other buttons to the end.
        Spacer(Modifier.weight(1f))
        // The background palette toggle is only offered for text stories.
        if (kind.value == "text") {
            // Unlike the other buttons' constant false, palette.value is passed as the third
            // argument, so this button follows the toggle's current state.
            RoundIcon(
                TgIcons.palette,
                tr("رنگ پس‌زمینه", "Background colour"),
                palette.value,
            ) { palette.value = !palette.value }
        }
        RoundIcon(
            StoryIcons.textAdd,
            tr("نوشته تازه", "Add text"),
            false,
        ) { editing.value = -1 /* brand-new text */ }
        // This only sets the flag to true and nothing here clears it, so dismissing the settings
        // is left to whoever observes it.
        RoundIcon(
            TgIcons.timer,
            tr("تنظیمات استوری", "Story settings"),
            false,
        ) { settings.value = true }
    }
}
