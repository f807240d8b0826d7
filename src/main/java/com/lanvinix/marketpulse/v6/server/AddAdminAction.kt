/*
 * Adds a phone number as a channel admin on the server. When that succeeds, it reloads the full
 * admin list into the shared Compose state list. A failed add shows the server's message as a
 * toast.
 */
package com.lanvinix.marketpulse.v6.server

import android.content.Context
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.lanvinix.marketpulse.net.Api
import com.lanvinix.marketpulse.net.V6Channels
import com.lanvinix.marketpulse.ui.AppViewModel

internal class AddAdminAction(
    private val context: Context,
    private val channelId: String?,
    private val phone: String,
    private val admins: SnapshotStateList<V6Channels.AdminGrant>,
    private val viewModel: AppViewModel
) {
    /**
     * Suspends, so it must be called from a coroutine; channelId must be non-null here or the !!
     * throws.
     */
    suspend fun invoke() {
        when (val add = V6Channels.addAdmin(context, channelId!!, phone)) {
            is Api.Result.Ok -> {
                // Re-read the admin list from the server.
                val refreshed = V6Channels.admins(context, channelId)
                // If the refresh fails after a successful add, the list keeps its old contents and
                // no toast is shown.
                if (refreshed is Api.Result.Ok) {
                    // Replace the contents of the shared list so observers recompose.
                    admins.clear()
                    admins.addAll(refreshed.data)
                }
            }
            is Api.Result.Err -> {
                viewModel.showToast(add.message, false)
            }
        }
    }
}
