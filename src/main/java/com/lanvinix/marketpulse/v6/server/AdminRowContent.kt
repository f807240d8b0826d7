/*
 * Draws the round red close button for one admin row. When the press handler runs, it launches a
 * coroutine in appScope that asks the server to remove that grant's phone from the channel. On
 * success, every entry with that phone is dropped from the shared admins list, so composables
 * reading it update. Unlike the add path, the list is trimmed locally instead of being reloaded.
 * On failure, the server's message is shown as a toast.
 */
package com.lanvinix.marketpulse.v6.server

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.net.Api
import com.lanvinix.marketpulse.net.V6Channels
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.v6.TgIcon
import com.lanvinix.marketpulse.v6.TgIcons
import com.lanvinix.marketpulse.v6.press
import com.lanvinix.marketpulse.v6.tr
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Revoke an existing admin. */
internal class AdminRowContent(
    private val grant: V6Channels.AdminGrant,
    private val appScope: CoroutineScope,
    private val context: Context,
    private val channelId: String?,
    private val admins: SnapshotStateList<V6Channels.AdminGrant>,
    private val viewModel: AppViewModel
) {
    /**
     * Declared as a RowScope extension, so it can only be called with a Row's receiver in scope.
     */
    @Composable
    fun RowScope.Content() {
        Box(
            Modifier.size(44.dp).clip(CircleShape).press {
                // Each press launches its own request, so repeated presses send repeated removals
                // for the same phone.
                val phone = grant.phone
                appScope.launch {
                    // channelId must be non-null by now, or the !! throws inside the launched
                    // coroutine.
                    when (val result = V6Channels.removeAdmin(context, channelId!!, phone)) {
                        is Api.Result.Ok -> {
                            // Apply against the live reference, not a captured snapshot copy.
                            admins.removeAll { it.phone == phone }
                        }
                        is Api.Result.Err -> {
                            // Show the server's message instead of failing silently.
                            viewModel.showToast(result.message, false)
                        }
                    }
                }
            },
            contentAlignment = Alignment.Center
        ) {
            TgIcon(
                TgIcons.close,
                Pal.red,
                20.dp,
                contentDescription = tr("\u0628\u0631\u062f\u0627\u0634\u062a\u0646 \u0645\u062f\u06cc\u0631", "Remove admin")
            )
        }
    }
}
