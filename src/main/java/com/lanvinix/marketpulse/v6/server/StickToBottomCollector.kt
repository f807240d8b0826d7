package com.lanvinix.marketpulse.v6.server

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import com.lanvinix.marketpulse.v6.channel.ChatList
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

private class StickToBottomCollector(
    private val stick: Ref.ObjectRef<Boolean?>,
    private val chat: ChatList,
    private val elsNow: State<List<SEl>>,
    private val listState: LazyListState,
    private val lastIndexNow: State<Int>,
    private val atBottomDelegate: State<Boolean>,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // A non-positive value resets the latched decision; the first positive
        // value latches whether the list should keep following the bottom.
        if (value <= 0) {
            stick.element = null
            return
        }
        // Only the first positive value after a reset reads positioned and bottom state; later
        // values reuse that answer until a non-positive value arrives.
        val s = stick.element ?: (chat.positioned && atBottomDelegate.value).also { stick.element = it }
        // The empty check keeps scrollToItem from targeting an index in a list with no items.
        if (s && elsNow.value.isNotEmpty()) listState.scrollToItem(lastIndexNow.value)
    }
}
