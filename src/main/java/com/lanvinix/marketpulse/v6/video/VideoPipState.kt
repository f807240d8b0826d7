/*
 * Builds and keeps current the picture-in-picture setup for the video screen, and reports whether
 * the activity is in that window. The launched effect rebuilds the window parameters whenever play
 * state, aspect or source rect change, stores them in the state object for enterNow, and hands
 * them to the activity. One disposable effect turns the window's remote-action broadcasts into
 * seek offsets for the caller. The other follows mode changes, updating inPip and VideoPip.active
 * and calling the close callback when the window is dismissed.
 */
package com.lanvinix.marketpulse.v6.video

import android.app.Activity
import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Rect
import android.graphics.drawable.Icon
import android.os.Build
import android.util.Rational
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.core.app.PictureInPictureModeChangedInfo
import androidx.core.content.ContextCompat
import androidx.core.util.Consumer
import androidx.lifecycle.Lifecycle
import com.lanvinix.marketpulse.R
import com.lanvinix.marketpulse.v6.L

/** The player's picture-in-picture window: whether it shows, and entering it. */
class VideoPipState internal constructor(private val activity: Activity?) {
    /**
     * Starts from the activity's current mode, so a state made while already in the window reads
     * true; a null activity gives false.
     */
    var inPip by mutableStateOf(activity?.isInPictureInPictureMode == true)
        internal set
    /**
     * Written by the launched effect on each rebuild; null before its first run or below API 26,
     * when enterNow falls back to empty default parameters.
     */
    internal var params: PictureInPictureParams? = null

    /** Moves the player into the window now; false when the phone refuses. */
    fun enterNow(): Boolean {
        val a = activity ?: return false
        // The picture-in-picture calls used here exist only from API 26 (O).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !VideoPip.allowed(a)) return false
        // A thrown exception counts as a refusal, the same as the platform returning false.
        return runCatching { a.enterPictureInPictureMode(params ?: PictureInPictureParams.Builder().build()) }.getOrDefault(false)
    }
}

/**
 * Picture-in-picture for [videoId]: keeps the window's ratio, source rect and controls current
 * (back 10 s, play/pause, forward 10 s, handed to [onControl] as -10000, 0 and 10000 ms) and
 * calls [onClose] when the window is dismissed.
 */
@Composable
fun rememberVideoPip(
    videoId: String,
    playing: Boolean,
    aspect: Rational?,
    sourceRect: Rect?,
    onControl: (Int) -> Unit,
    onClose: () -> Unit,
): VideoPipState {
    val activity = LocalActivity.current
    val state = remember(activity) { VideoPipState(activity) }
    // The receiver and the mode listener stay registered across recompositions, so they read these
    // holders to call the newest lambdas without registering again.
    val control by rememberUpdatedState(onControl)
    val close by rememberUpdatedState(onClose)

    LaunchedEffect(activity, playing, aspect, sourceRect) {
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return@LaunchedEffect
        // Each command is also the PendingIntent request code; extras do not make intents
        // distinct, so this keeps the three actions from overwriting one another.
        fun action(icon: Int, title: String, cmd: Int) = RemoteAction(
            Icon.createWithResource(activity, icon), title, title,
            PendingIntent.getBroadcast(
                activity, cmd,
                Intent(VideoPip.ACTION).setPackage(activity.packageName).putExtra(VideoPip.EXTRA_CMD, cmd),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            ),
        )
        // The middle action switches between pause and play with playing, which is a key of this
        // effect, so the window's button follows playback.
        val b = PictureInPictureParams.Builder()
            .setAspectRatio(aspect)
            .setSourceRectHint(sourceRect)
            .setActions(
                listOf(
                    action(R.drawable.ic_pip_replay10, L.t("۱۰ ثانیه عقب", "Back 10 s"), VideoPip.CMD_BACK),
                    if (playing) action(R.drawable.ic_pip_pause, L.t("توقف", "Pause"), VideoPip.CMD_TOGGLE)
                    else action(R.drawable.ic_pip_play, L.t("پخش", "Play"), VideoPip.CMD_TOGGLE),
                    action(R.drawable.ic_pip_forward10, L.t("۱۰ ثانیه جلو", "Forward 10 s"), VideoPip.CMD_FORWARD),
                ),
            )
        // Going home while the video plays moves it into the window by itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) b.setAutoEnterEnabled(playing)
        val p = b.build()
        // Stored even when the device does not support the window, so enterNow always gets the
        // latest ratio and actions.
        state.params = p
        if (VideoPip.supported(activity)) runCatching { activity.setPictureInPictureParams(p) }
    }

    // Keyed on videoId, so a new video re-registers the receiver.
    DisposableEffect(videoId, activity) {
        val ctx = activity ?: return@DisposableEffect onDispose { }
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                // Any command other than the three constants is dropped; the toggle reaches
                // onControl as an offset of 0.
                when (intent.getIntExtra(VideoPip.EXTRA_CMD, 0)) {
                    VideoPip.CMD_BACK -> control(-10_000)
                    VideoPip.CMD_TOGGLE -> control(0)
                    VideoPip.CMD_FORWARD -> control(10_000)
                }
            }
        }
        // Not exported, so only broadcasts sent from inside the app reach it.
        ContextCompat.registerReceiver(ctx, receiver, IntentFilter(VideoPip.ACTION), ContextCompat.RECEIVER_NOT_EXPORTED)
        // Unregistering a receiver that is not registered throws, so a failure here is ignored.
        onDispose { runCatching { ctx.unregisterReceiver(receiver) } }
    }

    DisposableEffect(activity) {
        val host = activity as? ComponentActivity
        val listener = Consumer<PictureInPictureModeChangedInfo> { info ->
            state.inPip = info.isInPictureInPictureMode
            VideoPip.active = info.isInPictureInPictureMode
            // Leaving the window while the activity is stopped: it was dismissed, not expanded.
            if (!info.isInPictureInPictureMode && host?.lifecycle?.currentState == Lifecycle.State.CREATED) close()
        }
        // Only a ComponentActivity offers this listener; with any other activity inPip keeps its
        // starting value.
        host?.addOnPictureInPictureModeChangedListener(listener)
        onDispose {
            host?.removeOnPictureInPictureModeChangedListener(listener)
            // Cleared on disposal so the shared flag does not stay true after this screen leaves.
            VideoPip.active = false
        }
    }
    return state
}
