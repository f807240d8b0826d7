package com.lanvinix.marketpulse.v6.channel

import android.content.Context
import androidx.compose.runtime.mutableStateMapOf
import com.lanvinix.marketpulse.net.Api
import com.lanvinix.marketpulse.net.V6MsgApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Pinned system-message keys per chat, kept in an app-lifetime state map and
 * loaded through [refresh].
 */
object SysPins {
    private const val MIN_GAP_MS = 30_000L

    /** chat → pinned system-message keys. */
    val pins = mutableStateMapOf<String, List<String>>()

    private var lastAt = 0L
    private var job: Job? = null

    fun of(chat: String): List<String> = pins[chat] ?: emptyList()

    /**
     * Reloads the pinned keys; the same request also hands its JSON to
     * [ChannelProfileStore.applySysJson]. Skipped while a load is running or
     * within [MIN_GAP_MS] of the last one unless [force] is set; a failed
     * load clears the gap so the next call retries.
     */
    fun refresh(context: Context, scope: CoroutineScope, force: Boolean = false) {
        val now = System.currentTimeMillis()
        if (!force && now - lastAt < MIN_GAP_MS) return
        // Checked after the gap test but before stamping lastAt, so a call skipped for a running
        // load leaves the gap untouched.
        if (job?.isActive == true) return
        lastAt = now

        // Read before launching so the JSON is applied with the epoch current when this request
        // began.
        val sysEpoch = ChannelProfileStore.sysEpoch()
        job = scope.launch {
            // On success only chats in the response are overwritten; other chats keep their keys.
            when (val result = V6MsgApi.sysPins(context, { v6 ->
                if (v6 != null) ChannelProfileStore.applySysJson(context, v6, sysEpoch)
            })) {
                is Api.Result.Ok -> result.data.forEach { (chat, keys) -> pins[chat] = keys }
                is Api.Result.Err -> lastAt = 0L
            }
        }
    }

    /**
     * Pin/unpin [key] on [chat], optimistically. Rolls back on failure and
     * passes the error text to [onError].
     */
    fun set(context: Context, scope: CoroutineScope, chat: String, key: String, pinned: Boolean, onError: (String) -> Unit) {
        val before = pins[chat].orEmpty()
        // Pinning moves key to the end without duplicates: [a, b] with a pinned gives [b, a].
        pins[chat] = if (pinned) before.filter { it != key } + key else before.filter { it != key }
        scope.launch {
            when (val r = V6MsgApi.setSysPin(context, chat, key, pinned)) {
                is Api.Result.Ok -> pins[chat] = r.data
                is Api.Result.Err -> { pins[chat] = before; onError(r.message) }
            }
        }
    }
}
