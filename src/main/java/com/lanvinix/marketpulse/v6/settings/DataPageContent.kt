/*
 * Draws the storage part of the data settings page: a ring with the cache size in its centre, and
 * a button whose label and enabled state come from the shared states. Every state is held by the
 * caller, and reading .value here makes the page recompose when any of them changes. The button
 * only sets askAllState to true. Confirming and clearing happen wherever that state is observed.
 */
package com.lanvinix.marketpulse.v6.settings

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.util.Fa
import com.lanvinix.marketpulse.v6.PrimaryButton
import com.lanvinix.marketpulse.v6.TgC
import com.lanvinix.marketpulse.v6.VSpace
import com.lanvinix.marketpulse.v6.tg
import com.lanvinix.marketpulse.v6.tr

/** The data-page body: storage ring, and the bust-everything button. */
internal class DataPageContent(
    private val total: Long,
    private val accent: Color,
    private val useState: MutableState<CacheUse?>,
    private val busyState: MutableState<Boolean>,
    private val askAllState: MutableState<Boolean>,
) {

    @Composable
    fun ColumnScope.Content() {
        Column(
            modifier = Modifier.fillMaxWidth().padding(top = 22.dp, bottom = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(contentAlignment = Alignment.Center) {
                // The ring is always drawn and gets the usage even while it is still null, so only
                // the centre changes once the size is known.
                StorageRing(useState.value, Modifier.size(150.dp))
                val use = useState.value
                // A null usage means the size has not been computed yet, so a small spinner stands
                // in for the byte total.
                if (use == null) {
                    CircularProgressIndicator(modifier = Modifier.size(24.dp), color = accent, strokeWidth = 2.dp)
                } else {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        T(Fa.bytes(use.total), tg(18f, FontWeight.Bold))
                        T(tr("روی این گوشی", "on this phone"), tg(12.5f, color = TgC.text2))
                    }
                }
            }
            VSpace(18.dp)
            // The order of the cases matters. A busy clear beats a pending calculation, which
            // beats an empty cache. For example, busy with total 0 still reads "Clearing…".
            val text = when {
                busyState.value -> tr("در حال پاک کردن…", "Clearing…")
                useState.value == null -> tr("در حال محاسبه…", "Calculating…")
                // This checks the constructor's total, not use.total, so the label can disagree
                // with the ring's centre figure.
                total <= 0 -> tr("حافظه خالی است", "Nothing to clear")
                else -> tr("پاک کردن همه", "Clear all") + " (" + Fa.bytes(total) + ")"
            }
            PrimaryButton(
                text = text,
                onClick = remember { { askAllState.value = true } },
                modifier = Modifier.padding(horizontal = 16.dp).fillMaxWidth(),
                enabled = !busyState.value && total > 0,
            )
        }
    }
}
