/*
 * Shows a full-width, 16dp-padded row that pairs a small spinner with a status message while the
 * subscription state is being fetched.
 */
package com.lanvinix.marketpulse.v6.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.v6.TgC
import com.lanvinix.marketpulse.v6.accent
import com.lanvinix.marketpulse.v6.tg
import com.lanvinix.marketpulse.v6.tr

@Composable
internal fun ColumnScope.SubscriptionLoadingRow() = Row(
    Modifier.fillMaxWidth().padding(16.dp),
    horizontalArrangement = Arrangement.spacedBy(12.dp),
    verticalAlignment = Alignment.CenterVertically,
) {
    // Kept at 20dp with a 2dp stroke and tinted with accent; the Row's CenterVertically alignment
    // lines it up with the label.
    CircularProgressIndicator(Modifier.size(20.dp), color = accent, strokeWidth = 2.dp)
    // tr is given a Persian and an English version of the message, and the text is styled with tg
    // at 15f in TgC.text2.
    T(
        tr("در حال دریافت وضعیت اشتراک…", "Loading your subscription…"),
        tg(15f, color = TgC.text2),
    )
}
