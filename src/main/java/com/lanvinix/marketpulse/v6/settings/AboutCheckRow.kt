package com.lanvinix.marketpulse.v6.settings

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.v6.TgC
import com.lanvinix.marketpulse.v6.TgIcons
import com.lanvinix.marketpulse.v6.tr
import kotlinx.coroutines.CoroutineScope

/**
 * Installed version (informational), then the update-check row: its subtitle shows the
 * check's state, and tapping it opens the download link when a newer version is ready,
 * otherwise starts a new check.
 */
internal class AboutCheckRow(
    private val accent: Color,
    private val context: Context,
    private val viewModel: AppViewModel,
    private val scope: CoroutineScope,
    private val name: String,
    private val code: Long,
    private val checkState: MutableState<UpdCheck>,
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        // Has no onClick, so this row is informational only.
        KitRow(
            tr("نسخه نصب‌شده", "Installed version"),
            icon = TgIcons.info, bg = Tiles.about,
            trailing = AboutVersionText(name, code),
        )
        // Read once so the subtitle, its colour, the trailing slot and the tap handler all act on
        // the same state in this composition.
        val check = checkState.value
        // Only Ready opens the link. Any other state, Checking included, starts runCheck again
        // when tapped.
        KitRow(
            tr("بررسی به‌روزرسانی", "Check for updates"),
            when (check) {
                UpdCheck.Idle -> tr("برای بررسی بزنید", "Tap to check")
                UpdCheck.Checking -> tr("در حال بررسی…", "Checking…")
                UpdCheck.Latest -> tr("نسخه شما به‌روز است", "You have the latest version")
                UpdCheck.Failed -> tr(
                    "بررسی نشد؛ اینترنت را بررسی کنید و دوباره بزنید",
                    "Could not check; check your connection and try again",
                )
                is UpdCheck.Ready -> tr(
                    "نسخه ${check.info.latestName} آماده است",
                    "Version ${check.info.latestName} is available",
                )
            },
            when (check) {
                // Only a failure or a ready update gets its own colour. Every other state keeps
                // the secondary text colour.
                UpdCheck.Failed -> Pal.redSoft
                is UpdCheck.Ready -> accent
                else -> TgC.text2
            },
            TgIcons.refresh, Tiles.security,
            chevron = true,
            trailing = AboutUpdateAction(check, accent, context, viewModel),
            onClick = {
                if (check is UpdCheck.Ready) openUrl(context, check.info.url, viewModel)
                else runCheck(scope, checkState, context)
            },
        )
    }
}
