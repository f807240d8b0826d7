package com.lanvinix.marketpulse.v6

import android.app.Activity
import android.os.Build
import com.lanvinix.marketpulse.R

/**
 * Sets the splash screen theme from the saved theme mode.
 */
object SplashTheme {

    fun sync(activity: Activity) {
        // setSplashScreenTheme exists only from API 33.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        // Only an explicit day/night pick maps to a themed splash.
        val res = when (V6Prefs.themeMode) {
            "night" -> R.style.Theme_LanviNix_Night
            "day" -> R.style.Theme_LanviNix_Day
            else -> 0
        }
        // Any other mode passes 0. Failures are swallowed so launch goes on.
        runCatching { activity.splashScreen.setSplashScreenTheme(res) }
    }
}
