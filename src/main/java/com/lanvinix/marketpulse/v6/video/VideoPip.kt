package com.lanvinix.marketpulse.v6.video

import android.app.AppOpsManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Process
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Picture-in-picture state and commands for the video player. */
object VideoPip {
    /** Whether the video player is currently in the picture-in-picture window. */
    var active by mutableStateOf(false)
        internal set
    /**
     * The broadcast action for picture-in-picture controls. The command travels in [EXTRA_CMD] as
     * one of the CMD_ values.
     */
    const val ACTION = "com.lanvinix.marketpulse.VIDEO_PIP"
    const val EXTRA_CMD = "cmd"
    const val CMD_BACK = 1
    const val CMD_TOGGLE = 2
    const val CMD_FORWARD = 3

    /** True when the device supports picture-in-picture on Android 8.0+. */
    fun supported(ctx: Context): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
        ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)

    /** False when picture-in-picture is unsupported or App Ops denies it to this app
     *  (AppOpsManager.MODE_ALLOWED == 0). A failed check counts as allowed. */
    fun allowed(ctx: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !supported(ctx)) return false
        // A missing AppOps service counts as allowed.
        val ops = ctx.getSystemService(Context.APP_OPS_SERVICE) as? AppOpsManager ?: return true
        val mode = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                // From Android 10 onward, checkOpNoThrow is deprecated in favor of
                // unsafeCheckOpNoThrow, which returns the same mode.
                ops.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_PICTURE_IN_PICTURE, Process.myUid(), ctx.packageName)
            else @Suppress("DEPRECATION")
                ops.checkOpNoThrow(AppOpsManager.OPSTR_PICTURE_IN_PICTURE, Process.myUid(), ctx.packageName)
        } catch (_: Throwable) { AppOpsManager.MODE_ALLOWED }
        // Any mode other than allowed, including MODE_DEFAULT, reports false.
        return mode == AppOpsManager.MODE_ALLOWED
    }
}
