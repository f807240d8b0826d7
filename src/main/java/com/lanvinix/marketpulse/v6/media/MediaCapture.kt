package com.lanvinix.marketpulse.v6.media

import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Build

import com.lanvinix.marketpulse.net.V6Channels
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.FeedRow
import com.lanvinix.marketpulse.v6.NavBus
import com.lanvinix.marketpulse.v6.Route
import com.lanvinix.marketpulse.v6.chats.SysChat
import com.lanvinix.marketpulse.v6.chats.sysProtectFor
import com.lanvinix.marketpulse.v6.server.ChannelStore

/**
 * Audio capture protection for media playback. Inert below API 29.
 */
object MediaCapture {

    /** Disallows capture on [b] when [protect] is set. */
    fun policy(b: AudioAttributes.Builder, protect: Boolean): AudioAttributes.Builder {
        // setAllowedCapturePolicy exists only from API 29; below that the builder comes back
        // unchanged.
        if (protect && Build.VERSION.SDK_INT >= 29)
            b.setAllowedCapturePolicy(AudioAttributes.ALLOW_CAPTURE_BY_NONE)
        return b
    }

    /** Arm a MediaPlayer with protected audio attributes. */
    fun protect(mp: MediaPlayer) {
        if (Build.VERSION.SDK_INT < 29) return
        try {
            mp.setAudioAttributes(
                policy(AudioAttributes.Builder(), true).build()
            )
        } catch (_: Throwable) {}            // failures are ignored
    }

    /** Is the voice [id] protected? Channel voices come from the channel's settings and default to
     *  protected when their message isn't known; the welcome voice is never protected. Otherwise the
     *  row's sys-chat (Signals / Advice) or the top opened chat decides. */
    fun voiceProtected(vm: AppViewModel, id: String): Boolean {
        if (id == "__welcome_voice__") return false
        if (id.startsWith("chv_")) {
            val mid = id.removePrefix("chv_")
            // Scans every channel's messages for the one owning this id. An unknown message or
            // channel counts as protected.
            val cid = ChannelStore.messages.entries.firstOrNull { e -> e.value.any { it.id == mid } }?.key
                ?: return true                                // message not known — fail closed
            val ch = ChannelStore.channel(cid) ?: return true
            // Protected only when the channel has protectContent set and canPost is false.
            return ch.protectContent && !ch.canPost
        }
        // The row's sys-chat, and the top opened chat's.
        val fixed = vm.feedRows.firstOrNull {
            (it is FeedRow.Signal && it.item.id == id) || (it is FeedRow.Voice && it.voice.id == id)
        }.let {
            when (it) {
                is FeedRow.Signal -> SysChat.Signals
                is FeedRow.Voice -> SysChat.Advice
                else -> null
            }
        }
        val top = (NavBus.nav?.top as? Route.Chat)?.id?.let { SysChat.of(it) }
        // Either the row's sys-chat or the top opened chat being protected is enough. With neither
        // known, the voice is unprotected.
        return listOfNotNull(fixed, top).any { sysProtectFor(vm, it) }
    }
}
