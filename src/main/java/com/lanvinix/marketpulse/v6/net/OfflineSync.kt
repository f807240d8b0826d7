package com.lanvinix.marketpulse.v6.net

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log

import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.v6.V6Ui
import com.lanvinix.marketpulse.v6.profile.AccountStore

import java.lang.ref.WeakReference

import kotlin.random.Random

/**
 * Refreshes stale data after the connection comes back.
 *
 * A wave refreshes the current tab at once and the rest after a random delay.
 * Waves are at least [MIN_GAP_MS] apart; one that comes too early is deferred,
 * and one that comes while the app is in the background waits until it is shown.
 */
object OfflineSync {

    private const val TAG = "ExampleApp"

    /**
     * Data updated within the last minute counts as fresh and is not asked for again.
     */
    private const val FRESH_MS = 60_000L
    private const val REST_MIN_MS = 5_000L
    private const val REST_MAX_MS = 45_000L
    // Least time between two waves.
    private const val MIN_GAP_MS = 120_000L
    // Random extra wait added to a deferred wave.
    private const val DEFER_JITTER_MS = 15_000L

    /**
     * Held weakly so this object does not keep the view model alive. A wave or rest pass that runs
     * after the view model is gone does nothing.
     */
    private var vmRef: WeakReference<AppViewModel>? = null
    private var registered = false
    private var lastWaveAt = 0L
    private var pendingShown = false
    private var deferredQueued = false

    private val main = Handler(Looper.getMainLooper())
    private val restRun = Runnable { vmRef?.get()?.let { rest(it) } }
    private val deferredRun = Runnable { deferredDue() }

    /**
     * Later calls only swap the view model; the NetStatus callbacks are registered once.
     */
    fun attach(vm: AppViewModel) {
        vmRef = WeakReference(vm)
        if (registered) return
        registered = true
        NetStatus.onReconnect { onReconnect() }
        NetStatus.onShown {
            // If the app is shown while still connecting, the wave stays pending for a later show.
            if (pendingShown && !NetStatus.connecting) {
                pendingShown = false
                wave("shown")
            }
        }
    }

    private fun stale(key: String) = !OfflineVault.isFresh(key, FRESH_MS)

    private fun onReconnect() {
        // A slow answer, not an outage: the requests already started will answer on their own.
        if (!NetStatus.lastFlipWasOutage) {
            Log.i(TAG, "OfflineSync: first answer was slow; startup requests are already on the way, no wave")
            return
        }
        // In the background: hold the wave until the app is shown.
        if (!NetStatus.inForeground) {
            pendingShown = true
            return
        }
        wave("reconnect")
    }

    private fun wave(why: String) {
        val vm = vmRef?.get() ?: return
        if (!vm.loggedIn) return

        val now = SystemClock.elapsedRealtime()
        val since = now - lastWaveAt
        // Too soon after the last wave: queue a single deferred wave instead.
        if (lastWaveAt != 0L && since < MIN_GAP_MS) {
            // Early waves that come while one is already queued are dropped, not added.
            if (!deferredQueued) {
                deferredQueued = true
                // Wait out the rest of the gap plus a random jitter.
                val wait = (MIN_GAP_MS - since) + Random.nextLong(DEFER_JITTER_MS)
                main.postDelayed(deferredRun, wait)
                Log.i(TAG, "OfflineSync: $why ${since / 1000}s after the last wave; one wave deferred by ${wait / 1000}s")
            }
            return
        }
        // A wave that runs cancels any deferred one and restarts the rest timer, so at most one of
        // each is outstanding.
        lastWaveAt = now
        pendingShown = false
        main.removeCallbacks(deferredRun)
        deferredQueued = false
        main.removeCallbacks(restRun)

        val tab = V6Ui.tab
        val asked = visible(vm, tab)
        // The upper bound is exclusive, so the +1 makes 45 s reachable.
        val restIn = Random.nextLong(REST_MIN_MS, REST_MAX_MS + 1)
        main.postDelayed(restRun, restIn)
        Log.i(TAG, "OfflineSync: wave ($why) on tab $tab: $asked now, the rest in ${restIn / 1000}s")
    }

    private fun deferredDue() {
        deferredQueued = false
        // A deferred wave that fires while connecting is dropped.
        if (NetStatus.connecting) return
        // Fired in the background: hold the wave until the app is shown.
        if (!NetStatus.inForeground) {
            pendingShown = true
            return
        }
        wave("deferred")
    }

    /** Refreshes what the given tab shows; returns the request count for the log. */
    private fun visible(vm: AppViewModel, tab: String): Int {
        val app = vm.getApplication<Application>()
        vm.refreshFeed(silent = false)
        vm.refreshMarket()
        // Feed and market are always requested, so the count starts at 2.
        var asked = 2

        when (tab) {
            "port" -> {
                if (stale("capital")) {
                    vm.loadCapital(force = true)
                    asked++
                }
                if (stale("baskets")) {
                    vm.loadBaskets(force = true)
                    asked++
                }
                if (stale("my.")) {
                    vm.loadMyHoldings()
                    asked++
                }
                if (stale("today.")) {
                    vm.refreshPortfolioToday()
                    asked++
                }
                // Only one of the two histories is refreshed, depending on the subscription.
                if (vm.needsSubscription) vm.refreshOverviewHistory(force = false)
                else vm.refreshValueHistory(force = false)
                asked++
            }
            "profile", "settings" -> {
                if (stale("account")) {
                    AccountStore.refresh(app)
                    // The account refresh is counted as two requests.
                    asked += 2
                }
                if (stale("plans")) {
                    vm.retryPlans()
                    asked++
                }
                if (stale("telegram")) {
                    vm.loadTelegram(force = true)
                    asked++
                }
                if (stale("terms")) {
                    vm.loadTermsStatus()
                    asked++
                }
                vm.refreshProfile()
            }
            "chats" -> if (stale("tickets")) {
                vm.loadTickets()
                asked++
            }
        }
        return asked
    }

    /** Refreshes whatever else has gone stale, plus the profile. */
    private fun rest(vm: AppViewModel) {
        // When logged out or connecting, this pass is dropped without being marked pending, unlike
        // the background case.
        if (!vm.loggedIn || NetStatus.connecting) return
        // In the background: hold until the app is shown.
        if (!NetStatus.inForeground) {
            pendingShown = true
            return
        }
        if (stale("capital")) vm.loadCapital(force = true)
        if (stale("baskets")) vm.loadBaskets(force = true)
        if (stale("my.")) vm.loadMyHoldings()
        if (stale("today.")) vm.refreshPortfolioToday()
        if (vm.needsSubscription) vm.refreshOverviewHistory(force = false)
        else vm.refreshValueHistory(force = false)
        if (stale("plans")) vm.retryPlans()
        if (stale("telegram")) vm.loadTelegram(force = true)
        if (stale("terms")) vm.loadTermsStatus()
        if (stale("tickets")) vm.loadTickets()
        vm.refreshProfile()
    }
}
