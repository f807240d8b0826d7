package com.lanvinix.marketpulse.v6.server

import android.content.Context

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State

import com.lanvinix.marketpulse.net.V6Channels
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.v6.channel.FlashState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Launches a [jump] to a reply quote's target, keyed by the live message's seq,
 *  else the reference's seq, else "m:" followed by the reference's id. */
internal class JumpAction(
    private val scope: CoroutineScope, private val live: V6Channels.Message?, private val ref: V6Channels.ReplyRef,
    private val channel: V6Channels.Channel, private val context: Context, private val model: AppViewModel,
    private val listState: LazyListState, private val flash: FlashState,
    private val elsNow: State<List<SEl>>,
) : () -> Unit {
    override fun invoke() = launchJump()
    /**
     * The jump runs in scope, so the click returns at once and the jump is cancelled along with
     * scope.
     */
    fun launchJump() { scope.launch {
        // Key order is live seq, then ref seq, then the id. For example, seq 42 gives "42", and no
        // seq with id abc gives "m:abc".
        jump(channel, context, model, listState, flash, elsNow, (live?.seq ?: ref.seq)?.toString() ?: "m:${ref.id}")
    } }
}
