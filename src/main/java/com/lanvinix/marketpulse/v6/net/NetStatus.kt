package com.lanvinix.marketpulse.v6.net

import android.app.Activity
import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.compose.runtime.mutableStateOf
import com.lanvinix.marketpulse.net.DirectNetwork
import com.lanvinix.marketpulse.v6.L
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.v6.TgC

/**
 * Decides, app-wide, when to show the "connecting…" banner — and runs the probe
 * that discovers, in the background, when the connection has come back.
 *
 * Every call reports its begin()/answered()/failed(), and this object shows the
 * banner whenever there's genuine trouble — and clears it the instant any one
 * answers.
 *
 * Two clocks:
 *  • A DELAY before showing, so a short hiccup never flashes the banner. Any
 *    answer within the window cancels it.
 *  • A probe that NEVER gives up, backing off 4→60 s plus up to 50% jitter.
 */
object NetStatus {
    private const val TAG = "SampleApp"

    /** Path the probe requests. */
    private const val PROBE_PATH = "/api/internal/access-check"

    // Delays — debounce, NOT outage timers.
    private const val FAIL_DEBOUNCE_MS = 1500L
    private const val FIRST_ANSWER_MS = 2500L
    private const val NET_DEBOUNCE_MS = 1000L
    private const val PROBE_AFTER_FAIL_GAP_MS = 10_000L
    private const val PROBE_AFTER_FAIL_JITTER_MS = 1_000L

    /** Ladder that NEVER ends: 4,8,15,30,60 s (capped), plus up to 50% jitter. */
    private val PROBE_STEPS = longArrayOf(4_000, 8_000, 15_000, 30_000, 60_000)

    private val _connecting = mutableStateOf(false)
    val connecting: Boolean get() = _connecting.value

    private val main = Handler(Looper.getMainLooper())
    private val lock = Any()

    // guarded by lock
    @Volatile private var started = false
    private var netUp = true
    private var lastOkAt = 0L
    private var failAt = 0L
    private var everAnswered = false
    private var firstBeginAt = 0L
    private var episodeOutage = false
    private var probeRunning = false
    private var probeStep = 0
    private var lastProbeAt = 0L
    var lastFlipWasOutage = false
        private set

    @Volatile private var appCtx: Context? = null

    private val reconnectListeners = CopyOnWriteArrayList<() -> Unit>()
    private val shownListeners = CopyOnWriteArrayList<() -> Unit>()

    fun onReconnect(listener: () -> Unit) { reconnectListeners.add(listener) }
    fun onShown(listener: () -> Unit) { shownListeners.add(listener) }

    /** The offline text, in one place. */
    fun offlineText(): String =
        L.t(
            "اتصال برقرار نیست. بعد از وصل شدن دوباره امتحان کنید.",
            "No connection. Try again once you are connected.",
        )

    /** Turns a raw error line ("<fa> (NNN)") into friendly text — the "اتصال به
     *  سرور برقرار نشد" family becomes the same offline text. */
    fun friendly(message: String, passive: Boolean = false): String {
        val text = message.trim()
        if (text.startsWith("اتصال به سرور برقرار نشد") ||
            text.startsWith("سرور موقتا در دسترس نیست") ||
            text.startsWith("اتصالِ امن با سرور برقرار نشد")) {
            return if (passive)
                L.t("اتصال برقرار نیست؛ با وصل شدن خودش به‌روز می‌شود.", "No connection; this updates by itself once connected.")
            else offlineText()
        }

        if (!L.isFa) {
            // Translate the known Persian labels, keeping the "(HTTP-code)" suffix.
            val match = Regex("^(.+?)(?: \\((\\d{3})\\))?$").find(text)
            val fa = match?.groupValues?.get(1)
            val en = when (fa) {
                "پاسخ سرور قابل خواندن نبود" -> "The server's reply could not be read"
                "بارگذاری ممکن نشد" -> "The upload failed"
                "خطای سرور" -> "Server error"
                "بارگذاری عکس ممکن نشد" -> "The photo could not be uploaded"
                "دسترسی ندارید" -> "Access denied"
                "نشست شما منقضی شده" -> "Your session has expired. Please log in again."
                "نشست شما منقضی شده — دوباره وارد شوید" -> "Your session has expired. Please log in again."
                else -> null
            }
            if (en != null) {
                // An unmatched optional group yields "", so a suffix is added only when a
                // three-digit code was present, e.g. "… (500)" becomes "Server error (500)".
                val sfx = if (match != null) match.groupValues[2] else ""
                return if (sfx.isNotEmpty()) "$en ($sfx)" else en
            }
        }

        // Unknown labels come back unchanged, untrimmed.
        return message
    }

    /** Kick the probe ourselves. True only while the banner is up. */
    fun userRefresh(): Boolean {
        // Returns false while the banner is hidden so callers can use their own refresh.
        if (!connecting) return false
        synchronized(lock) { probeStep = 0 } // restart the ladder
        main.post { kickProbe(Kick.Now) }
        return true
    }

    fun start(context: Context) {
        // Checked again under the lock so that two concurrent calls register the callbacks only
        // once.
        if (started) return
        synchronized(lock) {
            if (started) return
            started = true
        }
        val app = context.applicationContext
        appCtx = app

        val cm = app.getSystemService(ConnectivityManager::class.java)
        if (cm != null) {
            // Seed from activeNetwork.
            synchronized(lock) { netUp = hasNetwork(cm) }
            runCatching {
                cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                    override fun onAvailable(network: Network) = onNetworkChanged(cm)
                    override fun onLost(network: Network) = onNetworkChanged(cm)
                    override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) = onNetworkChanged(cm)
                })
            }.onFailure { Log.w(TAG, "NetStatus: network callback: $it") }
        }

        (app as? Application)?.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) = onForeground(1)
            override fun onActivityStopped(activity: Activity) = onForeground(-1)
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })

        // No network at start: show the banner at once.
        if (!netUp) main.post { applyConnecting(true) }
    }

    fun begin(): Long {
        val now = SystemClock.elapsedRealtime()
        val arm = synchronized(lock) {
            // Only the very first begin() before any answer arms the slow-first-answer check;
            // later calls return their timestamp and nothing more.
            if (everAnswered || firstBeginAt != 0L) false
            else { firstBeginAt = now; true }
        }
        if (arm) schedule(FIRST_ANSWER_MS)
        return now
    }

    /** Any HTTP reply: the network delivered, so nothing is wrong. */
    fun answered(code: Int, contentType: String?, startedAt: Long) {
        // A 502–504 without a JSON body counts as a failure.
        if (code in 502..504 && (contentType == null || !contentType.contains("json", ignoreCase = true))) {
            failed(startedAt); return
        }
        val now = SystemClock.elapsedRealtime()
        synchronized(lock) {
            lastOkAt = now; failAt = 0; everAnswered = true
            netUp = true; probeStep = 0
        }
        // Compose state and listeners are only changed on the main thread.
        main.post { applyConnecting(false) }
    }

    /** A failure counts only if nothing has answered since the call began. */
    fun failed(startedAt: Long) {
        val now = SystemClock.elapsedRealtime()
        synchronized(lock) {
            // An answer from any call that arrived after this call began proves the network works,
            // so this failure is ignored.
            if (lastOkAt >= startedAt) return // something has answered since this call began
            failAt = now
            episodeOutage = true
        }
        schedule(FAIL_DEBOUNCE_MS)
        main.post { kickProbe(Kick.AfterFailure) }
    }

    /**
     * Status 0 stands for a call that got no HTTP reply at all.
     */
    fun isNetworkError(status: Int): Boolean = status == 0 || status in 502..504

    // ── Network ──────────────────────────────────────────────────────────────
    private fun hasNetwork(cm: ConnectivityManager): Boolean {
        return runCatching {
            val n = cm.activeNetwork ?: return@runCatching false
            val caps = cm.getNetworkCapabilities(n) ?: return@runCatching false
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        }.getOrDefault(true) // unknown → don't show "no network" wrongly
    }

    private fun onNetworkChanged(cm: ConnectivityManager) {
        val up = hasNetwork(cm)
        val wasUp: Boolean
        synchronized(lock) {
            wasUp = netUp
            netUp = up
            // When the network returns, the ladder restarts from 4 s.
            if (up && !wasUp) probeStep = 0
            if (!up) episodeOutage = true
        }
        if (!up) schedule(NET_DEBOUNCE_MS)
        if (up && !wasUp) main.post { kickProbe(Kick.Now) }
    }

    // ── Foreground ───────────────────────────────────────────────────────────
    private var foreground = 0

    val inForeground: Boolean get() = foreground > 0

    private fun onForeground(delta: Int) {
        main.post {
            val was = foreground
            // The clamp keeps the count at zero or above if start() runs after an activity has
            // already started and a stop arrives without its start.
            foreground = (foreground + delta).coerceAtLeast(0)
            // Only the 0→1 transition counts as coming back into view; moving between activities
            // does not.
            if (was == 0 && foreground > 0) {
                synchronized(lock) { probeStep = 0 }
                if (connecting) kickProbe(Kick.Now)
                // The app came back into view: let the listeners refresh.
                for (l in shownListeners) runCatching { l() }.onFailure {
                    Log.w(TAG, "NetStatus shown listener: $it")
                }
            }
        }
    }

    // ── The state machine ────────────────────────────────────────────────────
    private val evaluate = Runnable { evaluateNow() }

    private fun schedule(delayMs: Long) {
        // Posts are never removed, so several evaluations may queue; each one re-checks the state,
        // and extras do nothing.
        main.postDelayed(evaluate, delayMs)
    }

    private fun shouldShow(now: Long): Boolean = synchronized(lock) {
        if (!netUp) return@synchronized true
        // A failure no answer has followed, older than the debounce.
        if (failAt > lastOkAt && now - failAt >= FAIL_DEBOUNCE_MS - 50) return@synchronized true
        if (everAnswered) return@synchronized false
        if (firstBeginAt <= 0) return@synchronized false
        // Same slack for the FIRST_ANSWER_MS evaluate armed by the first begin().
        return@synchronized now - firstBeginAt >= FIRST_ANSWER_MS - 50
    }

    private fun evaluateNow() {
        // Once the banner is up, the probe's own finally keeps the ladder going, so extra
        // evaluations must not add kicks.
        if (connecting) return
        if (!shouldShow(SystemClock.elapsedRealtime())) return
        applyConnecting(true)
        kickProbe(Kick.Ladder)
    }

    private fun applyConnecting(on: Boolean) {
        if (connecting == on) return
        _connecting.value = on
        if (on) synchronized(lock) {
            // A banner raised only because the first answer was slow (network up, no failure,
            // nothing answered yet) is not counted as an outage.
            episodeOutage = !netUp || failAt > lastOkAt || everAnswered
        }
        else lastFlipWasOutage = synchronized(lock) { episodeOutage }
        Log.i(TAG, when {
            on -> "NetStatus: connecting"
            lastFlipWasOutage -> "NetStatus: connected"
            // Say so, so a slow first answer doesn't read as an outage.
            else -> "NetStatus: connected (first answer was slow, not an outage)"
        })
        // Reconnect listeners run only when the banner clears; a throwing listener is logged and
        // does not stop the rest.
        if (!on) for (l in reconnectListeners) runCatching { l() }.onFailure {
            Log.w(TAG, "NetStatus listener: $it")
        }
    }

    private enum class Kick { Now, AfterFailure, Ladder }

    private fun kickProbe(kind: Kick) {
        val ctx = appCtx ?: return
        val delay: Long
        synchronized(lock) {
            if (probeRunning) return
            if (!started) return
            if (foreground == 0) return
            // Probing waits while the network is down; onNetworkChanged kicks it again when the
            // network returns.
            if (!netUp) return          // the network callback re-fires the probe when it returns
            val now = SystemClock.elapsedRealtime()
            // probeStep never exceeds the last index, so this stays in range.
            val base = PROBE_STEPS[probeStep.coerceAtMost(PROBE_STEPS.size - 1)]
            delay = when (kind) {
                Kick.Now -> 0L
                Kick.AfterFailure ->
                    // Probe within ~1 s of a fresh failure, unless a probe ran
                    // only moments ago; then keep to the ladder.
                    if (lastProbeAt > 0 && now - lastProbeAt < PROBE_AFTER_FAIL_GAP_MS)
                        // With base 8 000 this waits 8 000–12 000 ms, so failures arriving close
                        // together don't trigger a burst of probes.
                        base + (0..base / 2).random()
                    else (0..PROBE_AFTER_FAIL_JITTER_MS).random()
                Kick.Ladder -> base + (0..base / 2).random()
            }
        }
        // probePending is only touched on the main thread, because every path into kickProbe is
        // posted there or already runs there.
        val old = probePending
        if (old != null) {
            // A Now kick replaces a pending probe so it runs at once; a Ladder or AfterFailure
            // kick leaves the pending one alone rather than pushing it later.
            if (kind != Kick.Now) return // never postpone a probe already promised to the main thread
            main.removeCallbacks(old); probePending = null
        }
        val scheduledAt = SystemClock.elapsedRealtime()
        // The pending probe; it clears its own slot when it runs.
        val run = object : Runnable {
            override fun run() {
                // Identity check: a runnable that was replaced and removed must not clear the slot
                // of its successor.
                if (probePending === this) probePending = null
                synchronized(lock) {
                    if (probeRunning || foreground == 0) return
                    // Something answered since this probe was scheduled.
                    if (lastOkAt >= scheduledAt) return
                    probeRunning = true
                    lastProbeAt = SystemClock.elapsedRealtime()
                    // The step advances when a probe starts and stops at the last index, so
                    // repeated probes settle at 60 s plus up to 30 s of jitter.
                    probeStep = (probeStep + 1).coerceAtMost(PROBE_STEPS.size - 1)
                }
                // A single worker thread plus probeRunning means at most one probe is ever in
                // flight.
                probeExec.execute {
                    try {
                        runProbe(ctx)
                    } finally {
                        synchronized(lock) { probeRunning = false }
                        // The ladder continues only while the banner is up; once answered() clears
                        // it, the chain ends here.
                        main.post { if (connecting) kickProbe(Kick.Ladder) }
                    }
                }
            }
        }
        probePending = run
        main.postDelayed(run, delay)
    }

    private var probePending: Runnable? = null

    private fun runProbe(ctx: Context) {
        // Probe errors are swallowed; the caller's finally still clears probeRunning and schedules
        // the next step.
        runCatching {
            DirectNetwork.perform(ctx, "https://www.sampleapp.example$PROBE_PATH", true, 8_000, 12_000) { a ->
                val conn = a.conn
                conn.requestMethod = "GET"
                conn.readTimeout = 8_000
                conn.instanceFollowRedirects = false
                conn.useCaches = false
                conn.setRequestProperty("User-Agent", "SampleApp-Android")
                val status = a.status()
                // The reply's body is read and dropped.
                runCatching {
                    (if (status in 200..299) conn.inputStream else conn.errorStream)?.use { it.readBytes() }
                }
                status
            }
        }
    }

    private val probeExec = Executors.newSingleThreadExecutor { r ->
        Thread(r, "net-probe").apply { isDaemon = true }
    }
}

/** Shows the title, or an animated "Connecting" notice while [NetStatus] is connecting. */
@Composable
fun ConnectingTitle(title: String, style: TextStyle, modifier: Modifier = Modifier) {
    if (!NetStatus.connecting) {
        T(text = title, style = style, modifier = modifier, maxLines = 1, overflow = TextOverflow.Ellipsis)
    } else {
        val s = style.copy(color = TgC.text2)
        Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
            T(text = L.t("در حال اتصال", "Connecting"), style = s, maxLines = 1)
            ConnectingDots(style = s)
        }
    }
}

@Composable
private fun ConnectingDots(style: TextStyle) {
    val transition = rememberInfiniteTransition(label = "connecting-dots")
    val phase by transition.animateFloat(
        initialValue = 0f,
        targetValue = 3f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1200, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "connecting-phase",
    )
    Row(verticalAlignment = Alignment.Top) {
        repeat(3) { index ->
            val distance = (phase - index + 3f) % 3f
            // Only the dot with distance below 1 is brightened, fading from 1 to 0.35 as it falls
            // behind; a distance of 0.5 gives 0.675.
            val emphasis = if (distance < 1f) 1f - (distance * 0.65f) else 0.35f
            T(
                text = ".",
                style = style,
                modifier = Modifier.alpha(emphasis),
                maxLines = 1,
            )
        }
    }
}

/** The given text, or a "Connecting…" notice while [NetStatus] is connecting. */
@Composable
fun connectingOr(text: String): String =
    if (NetStatus.connecting) L.t("در حال اتصال…", "Connecting…") else text
