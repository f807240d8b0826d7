/*
 * Renders a popup tile block as a hub card, choosing its icon from a trimmed, lower-cased keyword
 * and sending any tap to the view model's popup action handler.
 */
@file:JvmName("TileBlockViewKt")

package com.lanvinix.marketpulse.ui.screens

import androidx.compose.runtime.Composable
import com.lanvinix.marketpulse.net.PopupBlock
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.components.Ic
import com.lanvinix.marketpulse.ui.theme.Pal

/**
 * A navigation tile for a popup [PopupBlock.Tile]. A tap routes the tile's action through
 * [com.lanvinix.marketpulse.ui.AppViewModel.onPopupAction].
 */
@Composable
fun TileBlockView(vm: AppViewModel, b: PopupBlock.Tile) {
    // A missing or unknown keyword falls back to the signals icon, and " Wallet " matches "wallet"
    // after trimming, reusing the myPortfolio icon.
    val icon = when (b.icon?.trim()?.lowercase()) {
        "signal", "signals" -> Ic.signals
        "portfolio" -> Ic.portfolio
        "myportfolio" -> Ic.myPortfolio
        "market", "chart" -> Ic.market
        "profile", "user" -> Ic.profile
        "dashboard" -> Ic.dashboard
        "wallet" -> Ic.myPortfolio
        "lock" -> Ic.lock
        "bell" -> Ic.bell
        "history", "inbox" -> Ic.inbox
        "video" -> Ic.video
        "mic", "voice" -> Ic.mic
        "image" -> Ic.image
        else -> Ic.signals
    }
    // A missing subtitle is passed as an empty string and a missing badge as 0.
    HubCard(
        icon,
        b.title,
        b.subtitle ?: "",
        b.badge ?: 0,
        0,
        Pal.muted,
        { vm.onPopupAction(b.action) },
    )
}
