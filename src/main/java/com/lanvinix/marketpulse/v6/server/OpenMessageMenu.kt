/*
 * Tap handler for a chat message that opens a context menu at the given offset. It chooses between
 * an outbox menu for a locally held item and the regular message menu for everything else.
 */
package com.lanvinix.marketpulse.v6.server

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import com.lanvinix.marketpulse.net.V6Channels
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.v6.channel.MsgTarget
import com.lanvinix.marketpulse.v6.channel.openMsgMenu
import kotlinx.coroutines.CoroutineScope

internal class OpenMessageMenu(
    private val local: ChannelOutbox.Item?,
    private val t: MsgTarget,
    private val bubbleRadius: Float,
    private val m: V6Channels.Message,
    private val vm: AppViewModel,
    private val ctx: Context,
    private val chatId: String,
    private val isAdmin: Boolean,
    private val ch: V6Channels.Channel,
    private val editing: MutableState<V6Channels.Message?>,
    private val replyTo: MutableState<V6Channels.Message?>,
    private val focusTick: MutableIntState,
    private val appScope: CoroutineScope,
) : (Offset) -> Unit {
    /* A local (outbox) item gets its own menu; a failed one first shows its error as a toast. */
    override fun invoke(topLeft: Offset) {
        val l = local
        if (l != null) {
            // A failed item with no error text shows no toast, but its menu still opens.
            if (l.failed) l.error?.let { vm.showToast(it, false) }
            openMsgMenu(t, topLeft, bubbleRadius, localMenuOf(ctx, vm, l))
        } else {
            // The regular menu is handed the shared editing, reply-target and focus-tick state
            // holders along with the chat id and admin flag.
            openMsgMenu(t, topLeft, bubbleRadius, menuOf(chatId, isAdmin, vm, ch, editing, replyTo, focusTick, ctx, appScope, m))
        }
    }
}
