package com.lanvinix.marketpulse.v6.tutorials

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.lanvinix.marketpulse.net.Api
import com.lanvinix.marketpulse.v6.cache.ChanCache
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Reactive holder for the tutorials listing: on-disk cache plus opportunistic remote refresh. */
object TutorialsStore {
    var listing: TutorialsApi.Listing? by mutableStateOf(null)
        private set
    var loading: Boolean by mutableStateOf(false)
        private set

    /** True when the last live fetch failed with a non-404 error. Only [refresh] sets it. */
    var failed: Boolean by mutableStateOf(false)
        private set

    private var job: Job? = null
    private var cacheRead = false

    /**
     * Until this epoch ms, non-forced [refresh] calls are skipped. Set after a 404 and cleared
     * on success. Session-only.
     */
    private var unavailableUntil = 0L

    /** Epoch ms of the last successful [refresh]; non-forced refreshes within [MIN_GAP_MS] are skipped. */
    private var lastOkAt = 0L

    /** Tutorials for one category, in the listing's order. */
    fun itemsOf(category: String): List<TutorialsApi.Tutorial> =
        listing?.items
            ?.filter { it.category == category }
            .orEmpty()

    /** Sync paint of the last cached listing, read once when the cache is ready. */
    fun warm(context: Context) {
        // cacheRead is set only once the cache is ready, so earlier calls retry the read later.
        if (cacheRead || !ChanCache.ready) return
        cacheRead = true
        // A listing already loaded live wins over the cached copy.
        if (listing != null) return
        ChanCache.tutorials()?.let { runCatching { listing = TutorialsApi.parse(JSONObject(it)) } }
    }

    /**
     * Opportunistic refresh. [force] bypasses both the 404 latch and the cooldown. Does nothing
     * while a previous refresh is still running.
     */
    fun refresh(context: Context, scope: CoroutineScope, force: Boolean = false) {
        // Warms first so a cached listing shows even when the checks below skip the fetch.
        warm(context)
        val now = System.currentTimeMillis()
        if (!force && now < unavailableUntil) return
        if (!force && now - lastOkAt < MIN_GAP_MS) return

        // Even forced calls stop here while a fetch is running, so at most one request is in
        // flight.
        if (job?.isActive == true) return
        val app = context.applicationContext
        job = scope.launch {
            loading = true
            try {
                when (val r = TutorialsApi.list(app)) {
                    is Api.Result.Ok -> {
                        listing = r.data.first
                        failed = false
                        // Only success starts the 60,000 ms cooldown; errors leave it unchanged,
                        // so a failed fetch can be retried at once.
                        lastOkAt = System.currentTimeMillis()
                        unavailableUntil = 0L
                        ChanCache.saveTutorials(app, r.data.second)
                    }
                    is Api.Result.Err -> {
                        // A 404 means the endpoint is unavailable: back off quietly without
                        // flagging a failure.
                        if (r.status == 404) {
                            // 10 * 60 * 1000 = 600,000 ms of suppressed non-forced refreshes.
                            unavailableUntil = System.currentTimeMillis() + UNAVAILABLE_MS
                            // Only fills a null listing; a cached last-good listing survives the
                            // 404.
                            if (listing == null) listing = TutorialsApi.Listing.Empty
                            failed = false
                        } else {
                            // Keep the cached last-good listing if any, but surface the failure.
                            failed = true
                        }
                    }
                }
            } finally {
                // Also runs on cancellation or exceptions, so loading never sticks at true.
                loading = false
            }
        }
    }

    private const val KEY_CACHE = "v6_tutorials_cache"

    private const val PREFS = "nabze_ui"

    /** Back off at least this long between live TutorialsApi fetches. */
    private const val MIN_GAP_MS = 60_000L

    /** How long a TutorialsApi 404 suppresses refetches. */
    private const val UNAVAILABLE_MS = 10L * 60 * 1000
}
