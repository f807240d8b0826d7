/*
 * Keeps one signed-in user's promo payload and popup cadence state as Compose state, loading both
 * from SecureStore when the session phone changes and refreshing the payload from the API with
 * throttling. refresh always runs adopt first, which resets every per-user field and bumps epoch.
 * Each coroutine captures epoch at launch and drops its result if epoch has moved, so a previous
 * user's fetch or cache read never lands on the new user. The mark methods change cadence and then
 * persist a "cadence|lastBuyAt" snapshot.
 */
package com.lanvinix.marketpulse.v6.promo

import android.content.Context
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.lanvinix.marketpulse.net.Api
import com.lanvinix.marketpulse.net.Session
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.v6.secure.SecureStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Per-user cache of `GET /api/app/v6/promo` together with the popup cadence
 * state, both persisted in [SecureStore] for the signed-in phone number.
 */
object PromoStore {
    private const val PATH = "/api/app/v6/promo"
    private const val KEY_DATA = "promo_data_v1"
    private const val KEY_CADENCE = "promo_cadence_v1"
    /**
     * Ten minutes between unforced fetches; UNAVAILABLE_MS is a thirty-minute back-off after a
     * 404.
     */
    private const val MIN_GAP_MS = 10 * 60_000L
    private const val UNAVAILABLE_MS = 30 * 60_000L
    /**
     * One lane, so SecureStore reads and writes run one at a time, in launch order.
     */
    private val io = Dispatchers.IO.limitedParallelism(1)

    var data: PromoData? by mutableStateOf(null); private set
    /**
     * The phone this data belongs to; visible compares it with the current session so another
     * user's promo is never returned.
     */
    internal var dataOwner: String? = null; private set
    var cadence: CadenceState by mutableStateOf(CadenceState()); private set
    var shownThisSession = 0; private set
    var lastBuyAt = 0L; private set
    private var cadenceReady by mutableStateOf(false)

    // Bumped whenever the owning user changes; coroutines started earlier discard their results.
    @Volatile private var epoch = 0
    @Volatile private var owner: String? = null
    private var lastFetchAt = 0L
    private var unavailableUntil = 0L
    private var job: Job? = null

    fun visible(vm: AppViewModel, context: Context): PromoData? {
        val d = data ?: return null
        if (!(vm.loggedIn && vm.needsSubscription)) return null
        val owned = dataOwner != null && dataOwner == Session.userPhone(context)
        return d.takeIf { owned }
    }

    fun refresh(context: Context, scope: CoroutineScope, force: Boolean = false) {
        val app = context.applicationContext
        val phone = Session.userPhone(app) ?: return
        adopt(app, scope, phone)
        val now = SystemClock.elapsedRealtime()
        if (!force && now < unavailableUntil) return
        // Example: a fetch at t=0 makes a call at t=5 min return here, while a call at t=10 min
        // proceeds.
        if (!force && lastFetchAt != 0L && now - lastFetchAt < MIN_GAP_MS) return
        // Only one fetch runs at a time, even when forced.
        if (job?.isActive == true) return
        val ep = epoch
        job = scope.launch {
            // Stamped before the request, so a failed request also starts the gap.
            lastFetchAt = SystemClock.elapsedRealtime()
            when (val result = Api.request(app, "GET", PATH)) {
                is Api.Result.Ok -> {
                    if (ep != epoch) return@launch
                    val parsed = PromoData.parse(result.data)
                    // A null parse clears the promo, and the cached copy is then removed.
                    data = parsed
                    dataOwner = phone
                    unavailableUntil = 0L
                    withContext(io) {
                        // Rechecked on the io lane, because the user can change while the write
                        // waits its turn.
                        if (ep == epoch && Session.userPhone(app) == phone) {
                            if (parsed != null) SecureStore.put(app, KEY_DATA, result.data.toString())
                            else SecureStore.remove(app, KEY_DATA)
                        }
                    }
                }
                is Api.Result.Err -> if (ep == epoch) {
                    if (result.status == 404) {
                        unavailableUntil = SystemClock.elapsedRealtime() + UNAVAILABLE_MS
                    }
                    // Allow another attempt one minute from now.
                    lastFetchAt = SystemClock.elapsedRealtime() - MIN_GAP_MS + 60_000L
                }
            }
        }
    }

    private fun adopt(app: Context, scope: CoroutineScope, phone: String) {
        // The same phone keeps all state; any other phone wipes it before the cache load.
        if (owner == phone) return
        owner = phone
        val ep = ++epoch
        job?.cancel()
        data = null
        dataOwner = null
        cadence = CadenceState()
        cadenceReady = false
        shownThisSession = 0
        lastBuyAt = 0L
        lastFetchAt = 0L
        unavailableUntil = 0L
        scope.launch {
            val (cachedData, cachedCadence) = withContext(io) {
                val data = SecureStore.get(app, KEY_DATA)
                    ?.let { runCatching { PromoData.parse(JSONObject(it)) }.getOrNull() }
                data to SecureStore.get(app, KEY_CADENCE)
            }
            if (ep != epoch) return@launch
            // A network result that arrived before this cache read wins over the cached copy.
            if (data == null && cachedData != null) {
                data = cachedData
                dataOwner = phone
            }
            if (cachedCadence != null) {
                // Stored as "encodedCadence|lastBuyAt"; a missing or unreadable buy time becomes 0
                // and negative values become 0.
                val parts = cachedCadence.split('|')
                cadence = CadenceState.decode(parts.getOrNull(0))
                lastBuyAt = parts.getOrNull(1)?.toLongOrNull()?.coerceAtLeast(0L) ?: 0L
            }
            // popupDue stays false until here, so no popup is judged against default cadence
            // before the stored one is loaded.
            cadenceReady = true
        }
    }

    /** Whether the promo popup is due under the configured cadence. */
    fun popupDue(d: PromoData, now: Long = System.currentTimeMillis()): Boolean =
        cadenceReady && d.config.popup &&
            PromoCadence.isDue(cadence, d.config.cadence, now, shownThisSession, lastBuyAt)

    fun markShown(context: Context, scope: CoroutineScope) {
        cadence = PromoCadence.onShown(cadence, System.currentTimeMillis())
        // Kept only in memory; adopt resets it to 0 on a user change.
        shownThisSession++
        persist(context, scope)
    }

    fun markDismissed(context: Context, scope: CoroutineScope) {
        cadence = PromoCadence.onDismissed(cadence)
        persist(context, scope)
    }

    fun markEngaged(context: Context, scope: CoroutineScope) {
        cadence = PromoCadence.onEngaged(cadence, System.currentTimeMillis())
        persist(context, scope)
    }

    fun markBuy(context: Context, scope: CoroutineScope) {
        lastBuyAt = System.currentTimeMillis()
        persist(context, scope)
    }

    private fun persist(context: Context, scope: CoroutineScope) {
        val app = context.applicationContext
        val ep = epoch
        // Nothing is saved before refresh has adopted an owner.
        val stateOwner = owner ?: return
        // Built now, so later changes to cadence do not alter what this write stores.
        val snapshot = "${cadence.encode()}|$lastBuyAt"
        scope.launch(io) {
            if (ep == epoch && Session.userPhone(app) == stateOwner) {
                SecureStore.put(app, KEY_CADENCE, snapshot)
            }
        }
    }
}
