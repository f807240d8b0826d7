/*
 * Renders the installed version as one text in the row's trailing slot, so name 6.2 with code 62
 * reads "6.2 (62)", at size 15 in secondary text colour.
 */
package com.lanvinix.marketpulse.v6.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.ltr
import com.lanvinix.marketpulse.v6.TgC
import com.lanvinix.marketpulse.v6.tg

/** Installed-version value, "name (code)", in the trailing slot of the row. */
internal class AboutVersionText(private val name: String, private val code: Long) {
    @Composable
    operator fun invoke(scope: RowScope) {
        T(
            "$name ($code)",
            tg(15f, color = TgC.text2).ltr(),
        )
    }
}
