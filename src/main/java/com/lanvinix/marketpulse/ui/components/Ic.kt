package com.lanvinix.marketpulse.ui.components

import androidx.annotation.DrawableRes
import com.lanvinix.marketpulse.R

/**
 * Vector-drawable resource ids of the app's icons, rendered by [Icon].
 */
object Ic {
    @DrawableRes val Dashboard = R.drawable.ic_dashboard
    @DrawableRes val Signals = R.drawable.ic_signals
    @DrawableRes val Portfolio = R.drawable.ic_portfolio
    @DrawableRes val MyPortfolio = R.drawable.ic_my_portfolio
    @DrawableRes val Market = R.drawable.ic_market
    @DrawableRes val Video = R.drawable.ic_video
    @DrawableRes val Fullscreen = R.drawable.ic_fullscreen
    @DrawableRes val FullscreenExit = R.drawable.ic_fullscreen_exit
    @DrawableRes val Profile = R.drawable.ic_profile
    @DrawableRes val Bell = R.drawable.ic_bell
    @DrawableRes val BellOff = R.drawable.ic_bell_off
    @DrawableRes val Add = R.drawable.ic_add
    @DrawableRes val Mic = R.drawable.ic_mic
    @DrawableRes val Play = R.drawable.ic_play
    @DrawableRes val Pause = R.drawable.ic_pause
    @DrawableRes val Close = R.drawable.ic_close
    @DrawableRes val Check = R.drawable.ic_check
    @DrawableRes val Chevron = R.drawable.ic_chevron
    @DrawableRes val Image = R.drawable.ic_image
    @DrawableRes val Lock = R.drawable.ic_lock
    @DrawableRes val Delete = R.drawable.ic_delete
    @DrawableRes val More = R.drawable.ic_more
    @DrawableRes val Inbox = R.drawable.ic_inbox
    @DrawableRes val Logout = R.drawable.ic_logout
    @DrawableRes val Refresh = R.drawable.ic_refresh
    @DrawableRes val WalletEmpty = R.drawable.ic_wallet_empty
}
