package com.lanvinix.marketpulse.notify

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.os.PersistableBundle
import android.os.PowerManager
import android.util.Log
import com.lanvinix.marketpulse.net.Api
import com.lanvinix.marketpulse.net.Session
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

object PushAck {
    private const val TAG = "LanviNix"
    private const val PREFS = "nabze_push_ack"
    private const val KEY_QUEUE = "q"
    private const val MAX_QUEUE = 300
    private const val BATCH = 50
    /**
     * A fixed id lets getPendingJob and cancel find the same job.
     */
    private const val JOB_ID = 61100601

    private const val MAX_DELAY_MS = 20_000L     // upper bound of the random flush delay
    private const val IDLE_MAX_DELAY_MS = 3_000L // while device-idle (Doze): flush promptly

    // Guards the read->merge->write of the durable queue and the in-memory `pending` Job handle.
    private val lock = Any()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @Volatile private var pending: Job? = null

    /**
     * Only "p:" or "c:" plus 8 to 40 of letters, digits, "_" or "-" pass, so an id can never
     * contain the "|" separator.
     */
    private val DID = Regex("^[pc]:[A-Za-z0-9_-]{8,40}$")

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * An empty stored string splits into one empty item, which fails the pattern, so an empty
     * queue reads as an empty list.
     */
    private fun read(context: Context): List<String> =
        (prefs(context).getString(KEY_QUEUE, "") ?: "").split('|').filter { DID.matches(it) }

    /**
     * Called when a push is delivered: durably queues [did], then schedules a JobScheduler sync.
     * Queue-first so the id survives even if the process dies before the job runs.
     */
    fun received(context: Context, did: String?) {
        if (did.isNullOrBlank() || !DID.matches(did)) return
        add(context, listOf(did))
        scheduleFlush(context)
    }

    /**
     * Schedule (or merely keep) a one-off deferred upload via JobScheduler. The job waits for
     * network and a random `setMinimumLatency` spreads the uploads over a short window.
     */
    fun scheduleFlush(context: Context) {
        val app = context.applicationContext
        try {
            val js = app.getSystemService(JobScheduler::class.java) ?: return
            // One sync already pending is enough — the flush re-reads the whole queue at run time,
            // so a single job picks up every ack queued since it was scheduled.
            if (js.getPendingJob(JOB_ID) != null) return
            // Sync promptly while in Doze; spread the uploads over a longer window otherwise.
            val maxDelay = if (isDeviceIdle(app)) IDLE_MAX_DELAY_MS else MAX_DELAY_MS
            val job = JobInfo.Builder(JOB_ID, ComponentName(app, MissedPushJob::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setMinimumLatency(Random.nextLong(0L, maxDelay + 1L))
                .setExtras(PersistableBundle().apply { putInt("mode", 1) })
                .build()
            js.schedule(job)
        } catch (e: Throwable) {
            Log.w(TAG, "PushAck: schedule failed", e)
        }
    }

    /** Add delivery ids to the durable queue (bounded; duplicates collapsed). */
    fun add(context: Context, dids: List<String>) {
        val valid = dids.filter { DID.matches(it) }
        if (valid.isEmpty()) return
        synchronized(lock) {
            val merged = LinkedHashSet(read(context))
            for (d in valid) merged.add(d)
            // LinkedHashSet keeps a duplicate at its first position, and takeLast keeps the newest
            // 300. With 300 stored and 5 new ids, the 5 oldest are dropped.
            val q = merged.toList().takeLast(MAX_QUEUE)
            prefs(context).edit().putString(KEY_QUEUE, q.joinToString("|")).apply()
        }
    }

    private fun remove(context: Context, sent: Collection<String>) {
        synchronized(lock) {
            // Re-reading under the lock keeps ids queued while a batch was uploading. Only the ids
            // actually sent are removed.
            val q = read(context).filterNot { it in sent }
            prefs(context).edit().putString(KEY_QUEUE, q.joinToString("|")).apply()
        }
    }

    fun hasPending(context: Context): Boolean = read(context).isNotEmpty()

    /**
     * Drop the durable queue AND cancel any pending upload, so queued acks can't replay against
     * a later user session. Also run by a flush that finds the user signed out.
     */
    fun clear(context: Context) {
        synchronized(lock) {
            prefs(context).edit().remove(KEY_QUEUE).apply()
        }
        // Cancel the in-memory worker handle too (may be null if only the JobScheduler job is pending).
        pending?.cancel()
        pending = null
        // Cancel the pending JobScheduler job (if any).
        try {
            context.applicationContext.getSystemService(JobScheduler::class.java)?.cancel(JOB_ID)
        } catch (_: Throwable) {}
    }

    /** True while the device is in Doze (idle), so a queued ack should sync at once rather than wait out the longer delay. */
    private fun isDeviceIdle(context: Context): Boolean =
        try {
            (context.getSystemService(Context.POWER_SERVICE) as? PowerManager)?.isDeviceIdleMode == true
        } catch (_: Throwable) {
            false
        }

    /** Kick an immediate background flush (best effort; the durable queue is the guarantee). */
    fun flushSoon(context: Context) {
        val app = context.applicationContext
        if (!hasPending(app)) return
        synchronized(lock) {
            val p = pending
            // Holding the lock here means at most one in-process flush runs at a time.
            if (p == null || !p.isActive) {
                pending = scope.launch { flushNow(app) }
            }
        }
    }

    /**
     * Upload queued acks; returns false if a request failed transiently, otherwise true once the
     * queue is drained or dropped (signed out), or whether it is empty after the batch limit.
     */
    suspend fun flushNow(context: Context): Boolean {
        val app = context.applicationContext
        if (!Session.isLoggedIn(app)) {
            // No user to ack to — drop the queue so it can't replay against a future session.
            clear(app)
            return true
        }
        var guard = 0
        // Up to 7 batches of 50 is 350 ids, which covers a full 300-id queue in one call.
        while (guard++ < 7) {
            val batch = read(app).take(BATCH)
            if (batch.isEmpty()) return true
            val body = JSONObject().put("d", JSONArray(batch))
            when (val r = Api.request(app, "POST", "/api/app/push/ack", body, true)) {
                is Api.Result.Ok -> remove(app, batch)
                is Api.Result.Err -> {
                    if (r.needsLogin) { clear(app); return true }
                    // A 400 is treated as permanent: drop the batch and keep draining;
                    // only other failures stop the flush.
                    if (r.status == 400) { remove(app, batch); continue }
                    Log.i(TAG, "PushAck: flush deferred (${r.status})")
                    return false
                }
            }
        }
        // If ids were still being added while the rounds ran out, this reports false so the caller
        // can retry.
        return read(app).isEmpty()
    }
}
