package com.lanvinix.marketpulse.v6.video

import android.content.Context
import android.provider.Settings

object VideoRotation {
    fun systemAutoRotate(context: Context): Boolean = try {
        Settings.System.getInt(context.contentResolver, Settings.System.ACCELEROMETER_ROTATION) == 1
    } catch (_: Throwable) {
        // If the setting can't be read, auto-rotate is assumed on.
        true
    }
}
