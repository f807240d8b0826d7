/*
 * Wraps WelcomeVoiceCard as a lazy-list item in a callable class that draws it for the given view
 * model.
 */
package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.lanvinix.marketpulse.ui.AppViewModel

private class SignalsHubWelcomeItem(private val vm: AppViewModel) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        WelcomeVoiceCard(vm)
    }
}
