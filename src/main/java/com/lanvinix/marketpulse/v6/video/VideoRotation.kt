package com.lanvinix.marketpulse.v6.video

import android.content.Context
import android.provider.Settings
import android.app.Activity
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.view.OrientationEventListener
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext

object VideoRotation {
    fun systemAutoRotate(context: Context): Boolean = try {
        Settings.System.getInt(context.contentResolver, Settings.System.ACCELEROMETER_ROTATION) == 1
    } catch (_: Throwable) {
        // If the setting can't be read, auto-rotate is assumed on.
        true
    }
}

/**
 * Landscape/portrait rotation for any video-bearing screen, OWNING the host
 * [activity]'s requested-orientation lifecycle from this one composable so screens
 * stay thin. Returns a [VideoOrientationState] holding the current
 * [VideoOrientationState.lock].
 *
 * The lock is seeded from the current configuration, the system auto-rotate
 * setting is tracked live, and the original requested orientation is restored
 * when the host activity's effect is disposed.
 *
 * While [inPip] the requested orientation is left alone (it is activity-wide)
 * and the physical-tilt listener stays off.
 */
@Composable
fun rememberVideoOrientation(
    activity: Activity?,
    inPip: Boolean,
): VideoOrientationState {
    val context = LocalContext.current
    val state = remember { VideoOrientationState() }
    // Read through updated state so the effects keyed on activity or follows see the current
    // configuration without restarting on rotation.
    val landscapeDefault by rememberUpdatedState(
        LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE,
    )

    // Orientation ownership. ONE effect per host-activity lifecycle records the
    // original requested-orientation, seeds the lock, tracks the auto-rotate
    // setting live, and restores the value on exit.
    DisposableEffect(activity) {
        state.systemAuto = VideoRotation.systemAutoRotate(context)
        // Captured before any write below, so dispose restores the value this player found; with
        // no activity it falls back to UNSPECIFIED.
        val original = activity?.requestedOrientation
            ?: ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        // Seed the lock from the current configuration unless [follows] is set.
        if (!state.follows) {
            state.lock = if (landscapeDefault) OrientationLock.Landscape else OrientationLock.Portrait
        }
        val resolver = context.contentResolver
        val handler = Handler(Looper.getMainLooper())
        val observer = object : ContentObserver(handler) {
            override fun onChange(selfChange: Boolean) {
                state.systemAuto = VideoRotation.systemAutoRotate(context)
            }
        }
        // If registration throws, systemAuto keeps the value read at the start and is not tracked
        // live.
        runCatching {
            resolver.registerContentObserver(
                Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION),
                false,
                observer,
            )
        }
        onDispose {
            runCatching { resolver.unregisterContentObserver(observer) }
            // Runs after unregistering, so no settings callback arrives once the original
            // orientation is back.
            activity?.requestedOrientation = original
        }
    }

    // Whenever [follows] turns false with no lock set, re-seed the lock from the
    // current configuration.
    val follows = state.follows
    LaunchedEffect(follows) {
        if (!follows && state.lock == null) {
            state.lock = if (landscapeDefault) OrientationLock.Landscape else OrientationLock.Portrait
        }
    }

    val lock = state.lock
    // Apply the effective orientation while the surface is on screen. We DON'T
    // seize orientation while detached into PiP — it's activity-wide, so doing so
    // would force this player's lock onto that floating window.
    LaunchedEffect(lock, inPip, activity) {
        if (!inPip && activity != null) {
            activity.requestedOrientation = when (lock) {
                OrientationLock.Landscape -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                OrientationLock.Portrait -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                // No lock hands orientation back to the system and the activity's default.
                null -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            }
        }
    }
    // Hardware fallback for the rotation lock. Enabled ONLY while [follows] is
    // true with a locked orientation and not in PiP: it watches the PHYSICAL
    // device tilt and, the instant it reaches [lock], clears the lock.
    DisposableEffect(follows, lock, inPip) {
        if (!follows || lock == null || inPip) {
            onDispose { }
        } else {
            val sensor = object : OrientationEventListener(context) {
                override fun onOrientationChanged(deg: Int) {
                    if (deg == OrientationEventListener.ORIENTATION_UNKNOWN) return
                    // Diagonal tilts such as 45° or 225° map to null and never clear the lock, so
                    // a half-turned device does not flip back early.
                    val phys = physicalOf(deg) ?: return
                    // Reads state.lock rather than the captured lock, because a callback can
                    // arrive after the lock was cleared but before this effect is disposed.
                    if (phys == state.lock) state.lock = null
                }
            }
            // Without a usable sensor the lock stays until something else clears it.
            if (sensor.canDetectOrientation()) sensor.enable()
            onDispose { sensor.disable() }
        }
    }
    return state
}

/** Physical orientation reported by the sensor, or null within the diagonal dead zones. */
private fun physicalOf(deg: Int): OrientationLock? = when (deg) {
    in 0..30, in 330..359, in 150..210 -> OrientationLock.Portrait
    in 60..120, in 240..300 -> OrientationLock.Landscape
    else -> null
}
