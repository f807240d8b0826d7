package com.lanvinix.marketpulse.v6.channel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.lanvinix.marketpulse.v6.NavBus
import com.lanvinix.marketpulse.v6.Route

object ChatFocus {
    /**
     * The sequence id keeps repeated requests with the same chat and key unequal, so each one
     * registers as a new state.
     */
    data class Req(val chatId: String, val key: String, val id: Long)
    private var seq = 0L
    var pending: Req? by mutableStateOf(null)
        private set
    /** Opens the chat. If it is already on top and a key is given, the key is posted as pending
     *  for the open chat; otherwise the chat route is pushed. */
    fun open(chatId: String, key: String?) {
        val nav = NavBus.nav
        if (nav == null) { NavBus.push(Route.Chat(chatId, key)); return }
        val top = nav.top
        // This overwrites any earlier request that has not been taken yet.
        if (key != null && top is Route.Chat && top.id == chatId) pending = Req(chatId, key, ++seq)
        else nav.push(Route.Chat(chatId, key))
    }
    /** Consume the pending key for this chat (one-shot). */
    fun take(chatId: String): String? { val r = pending; if (r == null || r.chatId != chatId) return null; pending = null; return r.key }
}
