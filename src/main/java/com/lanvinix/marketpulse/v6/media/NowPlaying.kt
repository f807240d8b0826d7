/*
 * Keeps one media session and foreground notification for the single current playback target, all
 * of it in process-wide state. update stores the target, loads its artwork on IO, and opens the
 * session and the broadcast receiver. It then refreshes the metadata, the state and the
 * notification, and starts the service if it is not running. The service calls onServiceStart,
 * which posts the first notification through startForeground. Until then refresh skips notify.
 * Buttons arrive by broadcast and session callbacks come in directly; both reach command, which
 * drives the target and refreshes. stop tears everything down.
 */
package com.lanvinix.marketpulse.v6.media

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.drawable.Icon
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Build
import android.os.SystemClock
import androidx.core.content.ContextCompat
import com.lanvinix.marketpulse.R
import com.lanvinix.marketpulse.v6.L
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The media-playback notification and session of whatever plays now (a [NowPlayingTarget]),
 * kept in the foreground by [NowPlayingService]. Main thread only.
 */
object NowPlaying {

    /**
     * The channel id used both when building and when renaming the channel.
     */
    private const val CHANNEL = "now_playing"
    /**
     * The same id is used for startForeground, notify and cancel, so they all address one
     * notification.
     */
    private const val NOTIFICATION_ID = 61_100_700
    /**
     * Button intents carry this action and this app's package; the receiver filters on it.
     */
    private const val ACTION = "com.lanvinix.marketpulse.NOW_PLAYING"
    private const val EXTRA_CMD = "cmd"
    /**
     * The command codes double as PendingIntent request codes in action, which keeps the three
     * buttons distinct.
     */
    private const val CMD_BACK = 1
    private const val CMD_TOGGLE = 2
    private const val CMD_FORWARD = 3
    private const val SKIP_MS = 10_000L

    /**
     * Main dispatcher for the state below; SupervisorJob keeps a failed artwork job from
     * cancelling the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * The application context is saved so command and onTaskRemoved can work without a caller's
     * context.
     */
    private var app: Context? = null
    private var target: NowPlayingTarget? = null
    private var service: Service? = null
    private var session: MediaSession? = null
    private var receiver: BroadcastReceiver? = null
    private var art: Bitmap? = null
    /**
     * The id the art belongs to is set before loading ends, so repeated updates for the same id
     * don't reload it.
     */
    private var artFor: String? = null

    /** Shows [t] (or its new state): the session, the notification and the service behind it. */
    fun update(context: Context, t: NowPlayingTarget) {
        val ctx = context.applicationContext
        app = ctx
        val old = target
        // A different id means the old target is replaced; the same id is just a state update.
        if (old != null && old.id != t.id) old.onReplaced()
        target = t
        if (artFor != t.id) {
            artFor = t.id
            art = null
            scope.launch {
                // Any failure while loading the artwork yields null, and the notification stays
                // without art.
                val bmp = withContext(Dispatchers.IO) { runCatching { t.artwork(ctx) }.getOrNull() }
                // The identity check drops a bitmap that arrives after the target was replaced or
                // cleared.
                if (target === t && bmp != null) {
                    art = bmp
                    refresh(ctx)
                }
            }
        }
        // The session has to exist before refresh writes its metadata and state.
        open(ctx)
        refresh(ctx)
        // Starts the service only when none is running; if starting it throws, the session still
        // updates but no notification is posted.
        if (service == null) {
            runCatching { ContextCompat.startForegroundService(ctx, Intent(ctx, NowPlayingService::class.java)) }
        }
    }

    /** Takes the notification down if [id] is what it shows. */
    fun clear(context: Context, id: String) {
        // A clear for another id is ignored, so it can't end newer playback.
        if (target?.id != id) return
        stop(context.applicationContext)
    }

    /** Renames the channel in the current language. */
    fun refreshChannelName(context: Context) {
        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT < 26) return
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        // Creating an existing channel again updates its name, so the name follows the language.
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL, L.t("\u062f\u0631 \u062d\u0627\u0644 \u067e\u062e\u0634", "Now playing"), NotificationManager.IMPORTANCE_LOW)
                .apply { setShowBadge(false) },
        )
    }

    fun onServiceStart(service: Service) {
        this.service = service
        val ctx = service.applicationContext
        val n = build(ctx)
        // From API 29 the service type is declared as media playback.
        if (Build.VERSION.SDK_INT >= 29) {
            service.startForeground(NOTIFICATION_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        } else {
            service.startForeground(NOTIFICATION_ID, n)
        }
        // Cleared before the service came up: it has nothing to show.
        if (target == null) stop(ctx)
    }

    /** Swiped away from recents: playback ends with the task. */
    fun onTaskRemoved() {
        val ctx = app ?: return
        // The target is stopped first, because stop() sets target to null.
        target?.stop()
        stop(ctx)
    }

    fun onServiceDestroyed(service: Service) {
        // Checked by identity, so the late destroy of an old instance doesn't clear a newer one.
        if (this.service === service) this.service = null
    }

    private fun open(ctx: Context) {
        if (session == null) {
            session = MediaSession(ctx, "NowPlaying").apply {
                setCallback(object : MediaSession.Callback() {
                    // Session play and pause pass an explicit flag; the toggle button passes none
                    // and flips isPlaying.
                    override fun onPlay() { command(CMD_TOGGLE, play = true) }
                    override fun onPause() { command(CMD_TOGGLE, play = false) }
                    // Seeks bypass command, so they refresh here.
                    override fun onSeekTo(pos: Long) { target?.seekTo(pos); refresh(ctx) }
                    override fun onRewind() = command(CMD_BACK)
                    override fun onFastForward() = command(CMD_FORWARD)
                    override fun onSkipToNext() { target?.next() }
                    override fun onSkipToPrevious() { target?.previous() }
                    override fun onStop() { target?.stop() }
                })
                // An active session is one that receives media-button and controller commands.
                isActive = true
            }
        }
        if (receiver == null) {
            val r = object : BroadcastReceiver() {
                // An intent without the extra gives 0, which matches no command and only
                // refreshes.
                override fun onReceive(c: Context, intent: Intent) = command(intent.getIntExtra(EXTRA_CMD, 0))
            }
            receiver = r
            // Not exported, so only broadcasts from inside the app reach it.
            ContextCompat.registerReceiver(ctx, r, IntentFilter(ACTION), ContextCompat.RECEIVER_NOT_EXPORTED)
        }
    }

    private fun command(cmd: Int, play: Boolean? = null) {
        val t = target ?: return
        when (cmd) {
            // Clamped at zero: from 4 000 ms the result is 0.
            CMD_BACK -> t.seekTo((t.positionMs() - SKIP_MS).coerceAtLeast(0L))
            // Clamped to the duration when it is known: at 55 000 of 60 000 the result is 60 000;
            // a duration of 0 or less sets no upper limit.
            CMD_FORWARD -> t.seekTo((t.positionMs() + SKIP_MS).coerceAtMost(t.durationMs().takeIf { it > 0 } ?: Long.MAX_VALUE))
            CMD_TOGGLE -> if (play ?: !t.isPlaying()) t.play() else t.pause()
        }
        app?.let { refresh(it) }
    }

    private fun refresh(ctx: Context) {
        val t = target ?: return
        session?.setMetadata(
            MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, t.title)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, t.subtitle)
                .putLong(MediaMetadata.METADATA_KEY_DURATION, t.durationMs())
                .apply { art?.let { putBitmap(MediaMetadata.METADATA_KEY_ART, it) } }
                .build(),
        )
        // Buffering is reported even while isPlaying is true.
        val state = when {
            t.isBuffering() -> PlaybackState.STATE_BUFFERING
            t.isPlaying() -> PlaybackState.STATE_PLAYING
            else -> PlaybackState.STATE_PAUSED
        }
        // A fixed base set of actions; skipping is offered only when the target has a next or
        // previous item.
        var actions = PlaybackState.ACTION_PLAY_PAUSE or PlaybackState.ACTION_PLAY or PlaybackState.ACTION_PAUSE or
            PlaybackState.ACTION_SEEK_TO or PlaybackState.ACTION_REWIND or PlaybackState.ACTION_FAST_FORWARD or
            PlaybackState.ACTION_STOP
        if (t.hasNext()) actions = actions or PlaybackState.ACTION_SKIP_TO_NEXT
        if (t.hasPrevious()) actions = actions or PlaybackState.ACTION_SKIP_TO_PREVIOUS
        session?.setPlaybackState(
            PlaybackState.Builder()
                .setActions(actions)
                .setState(state, t.positionMs(), if (state == PlaybackState.STATE_PLAYING) t.speed() else 0f, SystemClock.elapsedRealtime())
                .build(),
        )
        // Only while the service runs; before that, onServiceStart posts the first notification.
        if (service != null) ctx.getSystemService(NotificationManager::class.java)?.notify(NOTIFICATION_ID, build(ctx))
    }

    private fun build(ctx: Context): Notification {
        refreshChannelName(ctx)
        val t = target
        val b = if (Build.VERSION.SDK_INT >= 26) Notification.Builder(ctx, CHANNEL) else @Suppress("DEPRECATION") Notification.Builder(ctx)
        b.setSmallIcon(R.drawable.ic_notification)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
        // With no target the notification is bare, which is enough for startForeground.
        if (t == null) return b.build()
        // Ongoing only while playing, so a paused notification can be swiped away.
        b.setContentTitle(t.title).setContentText(t.subtitle).setOngoing(t.isPlaying())
        art?.let { b.setLargeIcon(it) }
        ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)?.let { open ->
            open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            t.openChat?.let { open.putExtra("open_chat", it) }
            t.openFocus?.let { open.putExtra("open_focus", it) }
            // Request code 0 with UPDATE_CURRENT means the newest build's chat and focus extras
            // replace the older ones.
            b.setContentIntent(PendingIntent.getActivity(ctx, 0, open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
        }
        b.addAction(action(ctx, R.drawable.ic_np_replay10, L.t("\u06f1\u06f0 \u062b\u0627\u0646\u06cc\u0647 \u0639\u0642\u0628", "Back 10 s"), CMD_BACK))
        if (t.isPlaying()) b.addAction(action(ctx, R.drawable.ic_np_pause, L.t("\u062a\u0648\u0642\u0641", "Pause"), CMD_TOGGLE))
        else b.addAction(action(ctx, R.drawable.ic_np_play, L.t("\u067e\u062e\u0634", "Play"), CMD_TOGGLE))
        b.addAction(action(ctx, R.drawable.ic_np_forward10, L.t("\u06f1\u06f0 \u062b\u0627\u0646\u06cc\u0647 \u062c\u0644\u0648", "Forward 10 s"), CMD_FORWARD))
        // The indices 0, 1 and 2 are back, toggle and forward, in the order they were added.
        val style = Notification.MediaStyle().setShowActionsInCompactView(0, 1, 2)
        session?.let { style.setMediaSession(it.sessionToken) }
        return b.setStyle(style).build()
    }

    private fun action(ctx: Context, icon: Int, title: String, cmd: Int): Notification.Action {
        // The explicit package and a request code per command keep each PendingIntent's extra from
        // overwriting another's.
        val intent = Intent(ACTION).setPackage(ctx.packageName).putExtra(EXTRA_CMD, cmd)
        val pi = PendingIntent.getBroadcast(ctx, cmd, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        return Notification.Action.Builder(Icon.createWithResource(ctx, icon), title, pi).build()
    }

    private fun stop(ctx: Context) {
        target = null
        artFor = null
        art = null
        service?.let {
            // The notification is removed with the foreground state; the cancel below also covers
            // the case where no service is running.
            it.stopForeground(Service.STOP_FOREGROUND_REMOVE)
            it.stopSelf()
        }
        service = null
        ctx.getSystemService(NotificationManager::class.java)?.cancel(NOTIFICATION_ID)
        // Unregistering a receiver that isn't registered throws, hence the runCatching.
        receiver?.let { runCatching { ctx.unregisterReceiver(it) } }
        receiver = null
        session?.release()
        // Nulled so the next update builds a fresh session and receiver.
        session = null
    }
}
