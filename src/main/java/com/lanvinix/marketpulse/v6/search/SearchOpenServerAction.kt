/*
 * Click handler for a server hit that hides the keyboard and opens that channel's chat.
 */
package com.lanvinix.marketpulse.v6.search

import androidx.compose.ui.platform.SoftwareKeyboardController

import com.lanvinix.marketpulse.v6.NavState
import com.lanvinix.marketpulse.v6.Route

internal class SearchOpenServerAction(
    private val keyboard: SoftwareKeyboardController?,
    private val nav: NavState,
    private val hit: Hit,
) : () -> Unit {
    override fun invoke() {
        keyboard?.hide()
        // The channel id gets the same "ch:" prefix as the avatar, and a null message seq gives a
        // null anchor.
        nav.push(Route.Chat("ch:" + (hit as Hit.Server).ch.id, hit.m.seq?.toString()))
    }
}
