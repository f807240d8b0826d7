package com.lanvinix.marketpulse.notify

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.util.Log
import com.lanvinix.marketpulse.net.Api
import com.lanvinix.marketpulse.net.Session
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Periodic catch-up job for push events that never arrived: asks the server for
 * the events missed since the stored cursor, shows them, and acks their delivery ids.
 * Also runs in an ack-only mode that just flushes [PushAck]'s pending acks.
 */
class MissedPushJob : JobService() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val works = mutableMapOf<Int, Job>()

    override fun onStartJob(params: JobParameters): Boolean {
        // Mode travels as a job extra; without one the job does a catch-up run
        val mode = runCatching { params.extras.getInt(EXTRA_MODE, MODE_CATCH_UP) }.getOrDefault(MODE_CATCH_UP)
        works[params.jobId] = scope.launch {
            try {
                if (mode == MODE_ACK) PushAck.flushNow(applicationContext)
                else runOnce(applicationContext)
            } catch (e: CancellationException) {
                // Rethrown so a cancel from onStopJob ends the coroutine instead of being logged
                // as a failed run.
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "MissedPushJob: run failed", e)
            } finally {
                // no reschedule here; the periodic schedule covers the next run
                runCatching { jobFinished(params, false) }
            }
        }
        // True tells the system the work continues on the coroutine; the finally block then
        // reports completion through jobFinished.
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        works.remove(params.jobId)?.cancel()
        // False asks for no retry of this run; the periodic schedule still brings the next one.
        return false // don't reschedule
    }

    companion object {
        private const val TAG = "LanviNix"
        const val JOB_ID = 61100600

        /** Job id for the ack-only run ([MODE_ACK]), separate from the catch-up job. */
        const val ACK_JOB_ID = 61100601

        /** Job extra key and its values. */
        const val EXTRA_MODE = "mode"
        const val MODE_CATCH_UP = 0
        const val MODE_ACK = 1

        private const val PREFS = "nabze_push_assure"
        private const val KEY_CURSOR = "cursor" // "<account>|<upTo>|<active 0/1>"

        /** Scope for the detached work started by [ensure]. */
        private val backgroundScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

        private fun prefs(context: Context) =
            context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        /**
         * A one-way hash of the signed-in phone, so the cursor is tied to the
         * account without storing the phone itself in the pref file.
         */
        private fun account(context: Context): String {
            val phone = Session.userPhone(context) ?: ""
            // Eight digest bytes give sixteen hex characters, the first field of the stored
            // cursor.
            return MessageDigest.getInstance("SHA-256")
                .digest(phone.toByteArray(Charsets.UTF_8))
                .take(8)
                .joinToString("") { "%02x".format(it) }
        }

        internal data class Cursor(val upTo: Long, val active: Boolean)

        internal fun cursor(context: Context): Cursor? {
            val raw = prefs(context).getString(KEY_CURSOR, null) ?: return null
            val parts = raw.split('|')
            /**
             * A cursor saved under another account's hash reads as absent, so that account's
             * position is never reused.
             */
            if (parts.size != 3 || parts[0] != account(context)) return null // other account
            val upTo = parts[1].toLongOrNull() ?: return null
            /**
             * Any value other than "1" reads as inactive.
             */
            return Cursor(upTo, parts[2] == "1")
        }

        internal fun saveCursor(context: Context, upTo: Long, active: Boolean) {
            // Stored as e.g. "<16 hex chars>|42|1" for upTo 42, active.
            prefs(context).edit()
                .putString(KEY_CURSOR, "${account(context)}|$upTo|${if (active) "1" else "0"}")
                .apply()
        }

        private fun clearCursor(context: Context) {
            prefs(context).edit().remove(KEY_CURSOR).apply()
        }

        /** Result of one missed-events call: the events plus the server's marker. */
        internal class Missed(
            val active: Boolean,
            val upTo: Long,
            val events: List<Pair<List<String>, Map<String, String>>>, // dids to data
        )

        /** One `/push/missed` call: `{since}` hands the server the cursor; a login error cancels the job. */
        internal suspend fun fetch(context: Context, since: Long?): Missed? {
            val req = JSONObject()
            if (since != null) req.put("since", since)
            val res = Api.request(context, "POST", "/api/app/push/missed", req, true)
            if (res is Api.Result.Err && res.needsLogin) {
                // Only JOB_ID is cancelled; the ack-only job id is left alone.
                runCatching { scheduler(context)?.cancel(JOB_ID) } // logged out: no more scheduling
                return null
            }
            if (res !is Api.Result.Ok) return null
            val d = res.data as JSONObject
            val upTo = d.optLong("upTo", 0L)
            /**
             * A missing or non-positive upTo counts as a failed call, so no cursor is written.
             */
            if (upTo <= 0L) return null
            val evs = mutableListOf<Pair<List<String>, HashMap<String, String>>>()
            d.optJSONArray("events")?.let { arr ->
                for (k in 0 until arr.length()) {
                    val obj = arr.optJSONObject(k) ?: continue
                    val dids = mutableListOf<String>()
                    // An event with no dids is still shown, but nothing is acked for it.
                    obj.optJSONArray("dids")?.let { da -> for (i in 0 until da.length()) dids += da.optString(i) }
                    // Entries that are not objects or lack data are dropped silently.
                    val dataObj = obj.optJSONObject("data") ?: continue
                    val data = HashMap<String, String>()
                    dataObj.keys().forEach { key -> data[key] = dataObj.optString(key) }
                    // skip events without an eventKey
                    if (data["eventKey"].isNullOrBlank()) continue
                    evs += dids to data
                }
            }
            return Missed(d.optBoolean("active", false), upTo, evs)
        }

        internal fun scheduler(context: Context): JobScheduler? =
            context.getSystemService(JobScheduler::class.java)

        /**
         * Registers the periodic job unless one is already pending. Tries a persisted
         * job first and falls back to a non-persisted one.
         */
        internal fun schedule(context: Context) {
            val sched = scheduler(context) ?: return
            // An already pending job is left in place, so repeated calls don't re-register it.
            if (sched.getPendingJob(JOB_ID) != null) return
            val base = JobInfo.Builder(JOB_ID, ComponentName(context, MissedPushJob::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY) // any network
                .setPeriodic(JobInfo.getMinPeriodMillis())
            // A persisted job needs the boot-completed permission; if scheduling is rejected or
            // throws, the non-persisted attempt runs.
            val scheduled = scheduleTryIt(sched, base, true) || scheduleTryIt(sched, base, false)
            Log.i(TAG, "MissedPushJob: scheduled=$scheduled")
        }

        /** Schedules the job with the given persistence; false if it was rejected or failed. */
        private fun scheduleTryIt(sched: JobScheduler, builder: JobInfo.Builder, persisted: Boolean): Boolean {
            // setPersisted changes the shared builder, so the second attempt overrides the first's
            // flag.
            return runCatching { sched.schedule(builder.setPersisted(persisted).build()) == JobScheduler.RESULT_SUCCESS }
                .getOrDefault(false)
        }

        /**
         * Cheap to call: fetches only when there is no active cursor for the account,
         * cancels the job if the account is not active, and otherwise schedules it.
         */
        fun ensure(context: Context) {
            val ctx = context.applicationContext
            if (!Session.isLoggedIn(ctx)) return
            backgroundScope.launch {
                try {
                    val cur = cursor(ctx)
                    // Only a missing or inactive cursor costs a network call; an active one goes
                    // straight to scheduling.
                    if (cur == null || !cur.active) {
                        // A failed fetch saves nothing and still falls through to scheduling.
                        fetch(ctx, since = null)?.let { first ->
                            saveCursor(ctx, first.upTo, first.active)
                            if (!first.active) {
                                // account gets no signals: no job needed
                                scheduler(ctx)?.cancel(JOB_ID)
                                return@launch
                            }
                        }
                    }
                    // A logout can land between the fetch and here; don't schedule for a logged out user
                    if (Session.isLoggedIn(ctx)) schedule(ctx)
                } catch (e: CancellationException) { throw e }
                catch (e: Exception) { Log.w(TAG, "MissedPushJob: ensure failed", e) }
            }
        }

        /** Cancels the job and drops the cursor and pending acks, so the next login starts fresh. */
        fun onLogout(context: Context) {
            val ctx = context.applicationContext
            runCatching { scheduler(ctx)?.cancel(JOB_ID) }
            clearCursor(ctx)
            PushAck.clear(ctx)
        }

        /**
         * One catch-up pass. Returns the number of events shown in this pass.
         */
        internal suspend fun runOnce(context: Context): Int {
            val ctx = context.applicationContext
            if (!Session.isLoggedIn(ctx)) {
                Log.i(TAG, "MissedPushJob: logged out, cancelled")
                onLogout(ctx)
                return 0
            }
            // Push any parked acks first
            if (PushAck.hasPending(ctx)) PushAck.flushNow(ctx)
            if (!Session.notificationsEnabled(ctx) || !Notifier.hasPermission(ctx)) {
                // With no cursor the next enabled run fetches with since = null and starts from
                // the server's current marker.
                clearCursor(ctx) // switched off / revoked: drop the backlog
                Log.i(TAG, "MissedPushJob: notifications off, skipped")
                return 0
            }
            val acct = account(ctx)
            val since = cursor(ctx)?.upTo
            val missed = fetch(ctx, since) ?: return 0
            // acct was captured before the network call, so a different account signing in
            // meanwhile cannot get this response or a cursor written under its hash.
            if (!Session.isLoggedIn(ctx) || account(ctx) != acct) {
                // logged out or switched account during the fetch: drop the stale response
                return 0
            }
            if (!missed.active) {
                // the server sends this account nothing: mark the cursor and drop the schedule
                saveCursor(ctx, missed.upTo, active = false)
                // Cancelling the periodic job means it stays off until ensure finds the account
                // active again.
                runCatching { scheduler(ctx)?.cancel(JOB_ID) }
                Log.i(TAG, "MissedPushJob: account gets no signals, job cancelled")
                return 0
            }
            var surfaced = 0
            for ((dids, data) in missed.events) {
                PushShow.show(ctx, data)
                PushAck.add(ctx, dids)
                surfaced++
            }
            // Only advance the cursor if the account is still the one the events were fetched for
            if (Session.isLoggedIn(ctx) && account(ctx) == acct) {
                // The cursor moves only after every event has been shown and queued for ack; if
                // the process dies first, the next run asks again from the old cursor.
                saveCursor(ctx, missed.upTo, active = true)
            }
            if (surfaced > 0) {
                Log.i(TAG, "MissedPushJob: caught up $surfaced event(s)")
                // Flushed only when something new was queued; leftovers go out at the start of the
                // next run.
                PushAck.flushNow(ctx)
            }
            return surfaced
        }
    }
}
