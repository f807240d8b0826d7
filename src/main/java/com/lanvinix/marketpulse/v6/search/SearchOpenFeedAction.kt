/*
 * Click handler for a feed hit. It hides the keyboard, then pushes a chat route for the hit's sys
 * id, anchored at the row's key.
 */
package com.lanvinix.marketpulse.v6.search

import androidx.compose.ui.platform.SoftwareKeyboardController

import com.lanvinix.marketpulse.v6.NavState
import com.lanvinix.marketpulse.v6.Route

internal class SearchOpenFeedAction(
    private val keyboard: SoftwareKeyboardController?,
    private val nav: NavState,
    private val hit: Hit,
) : () -> Unit {
    override fun invoke() {
        keyboard?.hide(); nav.push(Route.Chat((hit as Hit.Feed).sys.id, hit.row.key))
    }
}
