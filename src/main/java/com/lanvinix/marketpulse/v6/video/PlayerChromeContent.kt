/*
 * Draws the player's transport row from a ChromeModel: hasPrev and hasNext decide whether the side
 * buttons appear, ended and playing pick the centre icon and label, and each button passes its
 * click to the matching model callback. The full flag switches every size and gap to a larger set.
 */
package com.lanvinix.marketpulse.v6.video

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.v6.TgIcons
import com.lanvinix.marketpulse.v6.tr

// Previous / play-pause / next row; a missing side button leaves an empty slot so the centre button stays centred.
@Composable
internal fun AnimatedVisibilityScope.PlayerChromeControls(full: Boolean, m: ChromeModel) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(if (full) 44.dp else 30.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The Spacer branches reuse sideSize, so a hidden button's slot is as big as the button;
        // with full false both are 40.dp.
        val sideSize = if (full) 46.dp else 40.dp
        val sideIconSize = if (full) 28.dp else 25.dp
        if (m.hasPrev) {
            RoundButton(
                YtIcons.skipPrevious,
                sideSize,
                sideIconSize,
                tr("\u0648\u06cc\u062f\u06cc\u0648\u06cc \u0642\u0628\u0644\u06cc", "Previous video"),
                onClick = m.onPrev,
            )
        } else {
            Spacer(Modifier.size(sideSize))
        }
        // ended is checked before playing, so a finished video shows replay even when playing is
        // also true.
        val centerIcon = if (m.ended) YtIcons.replay else if (m.playing) TgIcons.pauseFill else TgIcons.playArrowFill
        val centerSize = if (full) 62.dp else 54.dp
        val centerIconSize = if (full) 40.dp else 34.dp
        // The label follows the same order as the icon so its text matches the drawn symbol.
        val centerLabel = if (m.ended) {
            tr("\u067e\u062e\u0634 \u062f\u0648\u0628\u0627\u0631\u0647", "Replay")
        } else if (m.playing) {
            tr("\u0645\u06a9\u062b", "Pause")
        } else {
            tr("\u067e\u062e\u0634", "Play")
        }
        // onToggle gets play, pause and replay alike; this button does not tell them apart.
        RoundButton(centerIcon, centerSize, centerIconSize, centerLabel, onClick = m.onToggle)
        if (m.hasNext) {
            RoundButton(
                YtIcons.skipNext,
                sideSize,
                sideIconSize,
                tr("\u0648\u06cc\u062f\u06cc\u0648\u06cc \u0628\u0639\u062f\u06cc", "Next video"),
                onClick = m.onNext,
            )
        } else {
            Spacer(Modifier.size(sideSize))
        }
    }
}
