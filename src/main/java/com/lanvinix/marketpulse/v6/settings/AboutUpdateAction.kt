package com.lanvinix.marketpulse.v6.settings

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.v6.tr

/**
 * The update check's state rides the row's trailing slot: spinner mid-check,
 * "Download" pill when a newer version is ready (tapping the row does the same) —
 * and nothing at all when idle/latest/failed (the subtitle carries the result).
 */
internal class AboutUpdateAction(
    private val check: UpdCheck,
    private val accent: Color,
    private val context: Context,
    private val viewModel: AppViewModel,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // There is no else branch, so Idle, Latest and Failed draw nothing here and leave the
        // result to the row's subtitle.
        when {
            check == UpdCheck.Checking ->
                CircularProgressIndicator(Modifier.size(20.dp), color = accent, strokeWidth = 2.dp)
            // The smart cast on the val property exposes check.info. The pill opens the same URL
            // as tapping the row.
            check is UpdCheck.Ready ->
                PillButton(tr("دانلود", "Download")) { openUrl(context, check.info.url, viewModel) }
        }
    }
}
