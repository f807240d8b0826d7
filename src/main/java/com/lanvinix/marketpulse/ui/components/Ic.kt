/*
 * Collects the app's icon drawable ids as named constants, so callers pass a name such as Ic.bell
 * instead of a raw R id; Icon then loads that id and paints it with one tint color.
 */
package com.lanvinix.marketpulse.ui.components

import androidx.annotation.DrawableRes
import com.lanvinix.marketpulse.R

/**
 * Vector-drawable resource ids of the app's icons, rendered by [Icon].
 */
object Ic {
    @DrawableRes val dashboard = R.drawable.ic_dashboard
    @DrawableRes val signals = R.drawable.ic_signals
    @DrawableRes val portfolio = R.drawable.ic_portfolio
    @DrawableRes val myPortfolio = R.drawable.ic_my_portfolio
    @DrawableRes val market = R.drawable.ic_market
    @DrawableRes val video = R.drawable.ic_video
    @DrawableRes val fullscreen = R.drawable.ic_fullscreen
    @DrawableRes val fullscreenExit = R.drawable.ic_fullscreen_exit
    @DrawableRes val profile = R.drawable.ic_profile
    @DrawableRes val bell = R.drawable.ic_bell
    @DrawableRes val bellOff = R.drawable.ic_bell_off
    @DrawableRes val add = R.drawable.ic_add
    @DrawableRes val mic = R.drawable.ic_mic
    @DrawableRes val play = R.drawable.ic_play
    @DrawableRes val pause = R.drawable.ic_pause
    @DrawableRes val close = R.drawable.ic_close
    @DrawableRes val check = R.drawable.ic_check
    @DrawableRes val chevron = R.drawable.ic_chevron
    @DrawableRes val image = R.drawable.ic_image
    @DrawableRes val lock = R.drawable.ic_lock
    @DrawableRes val delete = R.drawable.ic_delete
    @DrawableRes val more = R.drawable.ic_more
    @DrawableRes val inbox = R.drawable.ic_inbox
    @DrawableRes val logout = R.drawable.ic_logout
    @DrawableRes val refresh = R.drawable.ic_refresh
    /**
     * A new entry needs a drawable with the matching name; without it, R.drawable lacks the field
     * and the build fails.
     */
    @DrawableRes val walletEmpty = R.drawable.ic_wallet_empty
}
