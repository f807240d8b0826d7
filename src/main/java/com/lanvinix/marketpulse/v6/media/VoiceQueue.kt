package com.lanvinix.marketpulse.v6.media

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import com.lanvinix.marketpulse.net.V6Channels
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.FeedRow
import com.lanvinix.marketpulse.v6.Route
import com.lanvinix.marketpulse.v6.LocalNav

/**
 * Registers a chat's playable voices with the ViewModel's voice queue, oldest→newest by
 * sort key, through a `DisposableEffect` that unregisters the queue again on dispose.
 *
 * Registration only happens while this chat is the most recent chat route on the
 * navigation stack, so a chat that is still composed but no longer current does not
 * register its voices while a different chat is on screen.
 */

@Composable
fun FeedVoiceQueue(vm: AppViewModel, chatId: String, key: String, rows: List<FeedRow>) {
    val voices = rows
        .sortedBy { it.sortKey }
        .mapNotNull {
            when (it) {
                is FeedRow.Signal ->
                    it.item.voicePath?.takeIf { _ -> it.item.hasVoice }
                        ?.let { p -> AppViewModel.QueuedVoice("item_${it.item.id}", p) }
                is FeedRow.Voice ->
                    it.voice.voicePath?.takeIf { _ -> it.voice.hasVoice }
                        ?.let { p -> AppViewModel.QueuedVoice("voice_${it.voice.id}", p) }
                is FeedRow.Video -> null
            }
        }
    Register(vm, chatId, "v6:$key", voices)
}

@Composable
fun ServerVoiceQueue(vm: AppViewModel, channelId: String, messages: List<V6Channels.Message>) {
    // Message order is kept as given, with no sort.
    val voices = messages
        .mapNotNull {
            val media = it.media
            if (it.kind == "voice" && media != null && !it.deleted)
                AppViewModel.QueuedVoice("chv_${it.id}", media.path)
            else null
        }
    Register(vm, "ch:$channelId", "v6:ch:$channelId", voices)
}

@Composable
private fun Register(vm: AppViewModel, chatKey: String, key: String, list: List<AppViewModel.QueuedVoice>) {
    val nav = LocalNav.current
    // Only the last Chat route on the stack counts, not the top route. A channel only matches when
    // its route id has the "ch:" form.
    val topIsThisChat = (nav.stack.lastOrNull { it is Route.Chat } as? Route.Chat)?.id == chatKey
    // Keying on the list means any change in the voices disposes the effect, which unregisters the
    // queue, and registers it again. The effect still unregisters on dispose even when it never
    // registered.
    DisposableEffect(key, list, topIsThisChat) {
        if (topIsThisChat) vm.registerVoiceQueue(key, list)
        onDispose { vm.unregisterVoiceQueue(key) }
    }
}
