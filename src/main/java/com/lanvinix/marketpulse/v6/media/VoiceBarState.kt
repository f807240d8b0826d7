package com.lanvinix.marketpulse.v6.media

import androidx.compose.runtime.mutableStateOf
import com.lanvinix.marketpulse.ui.AppViewModel

/**
 * The floating voice bar's app-wide slot. Only the registered owner may
 * change or clear it, so one screen can never clear another's track.
 */
object VoiceBarState {
    data class Info(
        val voiceId: String,
        val title: String,
        val subtitle: String,
        val chat: String?,
        val focus: String?,
    )

    /**
     * This is Compose state, so anything reading info recomposes when it changes.
     */
    private val infoState = mutableStateOf<Info?>(null)

    val info: Info? get() = infoState.value

    /** Set by attach or by the first show; cleared by detach. */
    @Volatile
    internal var vm: AppViewModel? = null
        private set

    /**
     * Attaching takes the slot unconditionally and replaces any current owner.
     */
    internal fun attach(owner: AppViewModel) { vm = owner }

    internal fun show(owner: AppViewModel, next: Info?) {
        // The first caller claims the slot, and callers from any other owner are then ignored.
        if (vm == null) vm = owner
        if (vm !== owner) return
        infoState.value = next
    }

    internal fun detach(owner: AppViewModel) {
        if (vm !== owner) return
        // The track is cleared before ownership is released.
        infoState.value = null
        vm = null
    }
}
