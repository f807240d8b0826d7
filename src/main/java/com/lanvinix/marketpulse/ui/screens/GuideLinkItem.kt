/*
 * Draws one guide step. A Persian/English instruction line comes first, then, after a small gap,
 * an underlined link label that opens the Dara website through Rich.openUrl when tapped.
 */
package com.lanvinix.marketpulse.ui.screens

import android.content.Context

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp

import com.lanvinix.marketpulse.ui.components.tap
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.ltr
import com.lanvinix.marketpulse.ui.theme.vz
import com.lanvinix.marketpulse.util.Rich
import com.lanvinix.marketpulse.v6.tr

internal class GuideLinkItem(
    private val accent: Color,
    private val context: Context,
) {
    @Composable
    operator fun invoke() {
        // tr receives the Persian and English forms of the same instruction.
        T(
            tr("سایت سامانه دارا را باز کنید:", "Open the Dara website:"),
            vz(12.0, FontWeight.Bold, 20.0),
        )
        Spacer(Modifier.height(2.dp))
        // The label drawn below is this address without its scheme, so the two must be changed
        // together.
        val url = "https://dara.csdiran.ir/"
        // Keyed on context, so the same callback is kept across recompositions and rebuilt only
        // when the context changes.
        val onClick: () -> Unit = remember(context) { { Rich.openUrl(context, url) } }
        // Underlined left-to-right link that opens the site when tapped.
        T(
            "dara.csdiran.ir",
            ltr(vz(13.0, FontWeight.ExtraBold, color = accent)).copy(textDecoration = TextDecoration.Underline),
            Modifier
                .tap(onClick = onClick)
                .padding(vertical = 2.dp),
        )
    }
}
