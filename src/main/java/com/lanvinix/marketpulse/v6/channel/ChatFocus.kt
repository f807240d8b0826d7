package com.lanvinix.marketpulse.v6.channel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.lanvinix.marketpulse.v6.NavBus
import com.lanvinix.marketpulse.v6.Route
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer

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

@Composable
fun BoxScope.FlashOverlay(key: Long?, color: Color) {
    // A null key draws no overlay.
    if (key == null) return
    val alpha = remember { Animatable(0f) }
    LaunchedEffect(key) {
        // Restarts from transparent, so a new key arriving mid-flash replays the full flash rather
        // than continuing from the current opacity.
        alpha.snapTo(0f)
        alpha.animateTo(1f, tween(180))
        // Hold at full opacity before fading out
        alpha.animateTo(1f, tween(650))
        // Whole flash lasts 180 + 650 + 700 = 1530 ms.
        alpha.animateTo(0f, tween(700))
    }
    Box(Modifier
        .matchParentSize()
        .graphicsLayer { this.alpha = alpha.value }
        .background(color.copy(alpha = 0.22f)))
}
