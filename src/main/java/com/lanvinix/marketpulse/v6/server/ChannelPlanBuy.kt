package com.lanvinix.marketpulse.v6.server

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewModelScope
import com.lanvinix.marketpulse.net.Api
import com.lanvinix.marketpulse.net.Session
import com.lanvinix.marketpulse.net.V6Channels
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.v6.L
import com.lanvinix.marketpulse.v6.net.NetStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Buying channel plans: starts a purchase, opens the payment page in a browser
 * and polls the channel until it leaves the locked state.
 *
 * [busyPlan] says which plan is mid-flight so only that row spins, and [waiting]
 * outlives the busy call so the screen knows which channel is awaiting its
 * payment. [epoch] stops a late result from landing after [clear].
 */
object ChannelPlanBuy {
    var busyPlan by mutableStateOf<String?>(null)
        internal set
    var error by mutableStateOf<Pair<String, String>?>(null) // channelId to message
        internal set

    // channelId to payment-start time.
    private val waiting = mutableStateMapOf<String, Long>()
    private var epoch = 0
    /**
     * 15 × 60 × 1000 = 900,000 ms, after which a payment start no longer counts as awaited.
     */
    private const val WAIT_MS = 15 * 60 * 1000L

    fun clear() {
        // Bumping the epoch makes in-flight buy and awaitUnlock coroutines discard what they get
        // back.
        epoch++
        busyPlan = null; error = null; waiting.clear()
    }

    /**
     * False when there is no entry or it is older than WAIT_MS. Stale entries are not removed
     * here.
     */
    fun awaiting(channelId: String) =
        waiting[channelId]?.let { System.currentTimeMillis() - it < WAIT_MS } == true

    fun buy(vm: AppViewModel, context: Context, channelId: String, plan: V6Channels.LockPlan) {
        val planId = plan.planId ?: return
        // Only one purchase can be in flight, including the view model's own buy flow.
        if (busyPlan != null || vm.buyBusy) return

        val app = context.applicationContext
        val owner = Session.userPhone(app)
        // Epoch and owner are captured before suspending, so a clear or account switch during the
        // call drops the result.
        val e = epoch
        busyPlan = planId; error = null
        vm.viewModelScope.launch {
            val version = runCatching {
                app.packageManager.getPackageInfo(app.packageName, 0).versionName
            }.getOrNull() ?: "?"
            val r = Api.startPurchase(app, planId, vm.TERMS_VERSION, vm.termsItems.size,
                appVersion = version)
            if (e != epoch || Session.userPhone(app) != owner) return@launch
            busyPlan = null
            when (r) {
                is Api.Result.Ok -> {
                    // startActivity throws when nothing can open the URL. That failure becomes the
                    // error message.
                    val opened = runCatching {
                        app.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse(r.data as String))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                    }
                    if (opened.isSuccess) waiting[channelId] = System.currentTimeMillis()
                    else error = channelId to L.t(
                        "مرورگری برای باز کردن صفحه پرداخت پیدا نشد",
                        "No browser was found to open the payment page")
                }
                is Api.Result.Err -> {
                    error = channelId to NetStatus.friendly(r.message)
                }
            }
        }
    }

    /** Polls while this channel awaits a payment; true once unlocked and opened. */
    suspend fun awaitUnlock(context: Context, scope: CoroutineScope, channelId: String): Boolean {
        val started = waiting[channelId] ?: return false
        val e = epoch
        // Each call polls at most ten rounds of refresh plus 3 s, about 30 s in total.
        repeat(10) {
            ChannelStore.refresh(context, scope, force = true, fresh = true)
            delay(3_000)
            if (e != epoch) return false
            ChannelStore.channel(channelId)?.takeIf { !it.locked }?.let {
                waiting.remove(channelId)
                ChannelStore.open(context, scope, channelId)
                return true
            }
        }
        // The entry survives until WAIT_MS passes, so a later call can resume polling.
        if (System.currentTimeMillis() - started > WAIT_MS) waiting.remove(channelId)
        return false
    }
}
