/*
 * Disposal handle that unregisters the voice queue registered under voiceQueueKey once the effect
 * is disposed.
 */
package com.lanvinix.marketpulse.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.lanvinix.marketpulse.ui.AppViewModel

private class VoiceQueueDisposer(private val vm: AppViewModel, private val voiceQueueKey: String) : DisposableEffectResult {
        override fun dispose() { vm.unregisterVoiceQueue(voiceQueueKey) }
    }
