package com.lanvinix.marketpulse.v6.channel

import android.content.Context
import androidx.compose.runtime.mutableStateMapOf
import com.lanvinix.marketpulse.net.Api
import com.lanvinix.marketpulse.v6.L
import com.lanvinix.marketpulse.v6.cache.ChanCache
import com.lanvinix.marketpulse.v6.chats.SysChat
import com.lanvinix.marketpulse.v6.server.ChannelStore
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

/**
 * Profile photos and settings per chat id, plus a per-chat photo upload
 * queue. Channels are keyed "ch:<serverId>"; [ChannelProfileApi.chatIdOf]
 * maps a profile key back to its chat id.
 */
object ChannelProfileStore {
    /** One chat id → what we know about it. */
    val profiles = mutableStateMapOf<String, ChannelProfileApi.Profile>()

    /** Chats whose profile fetch is in flight. */
    val loading = mutableStateMapOf<String, Boolean>()

    /**
     * done counts successes, unreadable photos and failures alike, so the queue is finished when
     * done reaches total.
     */
    data class UploadState(
        val total: Int,
        val done: Int,
        /** Bytes progress of the photo currently uploading, 0f..1f, -1 = n/a. */
        val progress: Float,
        /** Items sitting in the transient-failure tray. */
        val failed: Int,
        /** Last human-readable error, shown when failed > 0. */
        val error: String?,
        val running: Boolean
    )

    /** Last load failure per chat id. Cleared on success. */
    val loadError = mutableStateMapOf<String, String>()

    /** Pending + in-flight uploads per chat id. */
    val uploads = mutableStateMapOf<String, UploadState>()
    private const val PREFS = "v6_chat_profiles"

    private const val KEY_SYS = "sys"
    private const val KEY_SYS_AT = "sys_at"
    private const val SYS_TTL_MS = 2 * 60 * 60_000L
    /** Wait after a failed /sys fetch before the next one. */
    private const val SYS_RETRY_MS = 5 * 60_000L
    private var sysAt = 0L

    /**
     * SupervisorJob keeps one failing job from cancelling the rest. Main.immediate runs every
     * launched body on the main thread, which the unsynchronized HashMaps here rely on.
     */
    private val scope =
        kotlinx.coroutines.CoroutineScope(
            kotlinx.coroutines.SupervisorJob() +
                kotlinx.coroutines.Dispatchers.Main.immediate
        )
    private val jobs = HashMap<String, kotlinx.coroutines.Job>()
    private var sysJob: kotlinx.coroutines.Job? = null
    private var diskLoaded = false
    /** Bumped by [clear]; work started before it must not write its results. */
    private var epoch = 0

    /** A scaled temp file with the clientId it uploads under. */
    private class Prepared(val file: java.io.File, val clientId: String)
    /**
     * The temp files listed here stay on disk until retryFailed, dismissFailed or clear.
     */
    private val failedItems = HashMap<String, MutableList<Prepared>>()
    /** Pending slots per chat id, each a [Source] or a [Prepared]. */
    private val queues = HashMap<String, ArrayDeque<Any>>()

    fun profile(chatId: String): ChannelProfileApi.Profile? = profiles[chatId]

    /** Convenience: the main photo for avatar rendering, null if none. */
    fun mainPhoto(chatId: String): ChannelProfileApi.Photo? =
        profiles[chatId]?.photos?.firstOrNull()

    /**
     * Drops the whole in-memory state, cancels running work and deletes the
     * temp files of failed and queued uploads.
     */
    fun clear() {
        // Every coroutine captures this counter before it starts and compares it again before
        // writing, so anything launched before a clear drops its result.
        epoch++
        scope.coroutineContext.cancelChildren()
        sysJob = null
        jobs.clear()
        queues.values.flatten().forEach {
            if (it is Prepared) runCatching { it.file.delete() }
        }
        queues.clear()
        failedItems.values.flatten().forEach {
            runCatching { it.file.delete() }
        }
        failedItems.clear()
        profiles.clear()
        loading.clear()
        loadError.clear()
        uploads.clear()
        diskLoaded = false
        sysAt = 0L
    }
    /**
     * One bulk fetch covers all system chats. Loads the disk cache first and
     * fetches again only once [SYS_TTL_MS] has passed.
     */
    fun ensureSys(context: Context) {
        val app = context.applicationContext
        if (!ChanCache.ready) return
        // The flag is set before loading, so a failed or empty disk read is not attempted again
        // until clear.
        if (!diskLoaded) {
            diskLoaded = true
            loadDisk(app)
        }
        if (sysJob?.isActive == true) return
        val now = System.currentTimeMillis()
        // sysAt 0 means never fetched, so this check passes on first use.
        if (now - sysAt < SYS_TTL_MS) return
        val e = epoch
        val hasCache = sysAt > 0L
        sysJob = scope.launch {
            // Random delay, longer when a cached list is already there.
            kotlinx.coroutines.delay(
                if (hasCache) kotlin.random.Random.nextLong(20_000, 90_000)
                else kotlin.random.Random.nextLong(500, 3_000)
            )
            fetchSys(app, e)
        }
    }

    internal suspend fun fetchSys(app: Context, e: Int) {
        when (val r = ChannelProfileApi.sysChats(app)) {
            is Api.Result.Ok -> applySysList(app, r.data, e)
            // A 404 waits the full TTL; any other failure retries after SYS_RETRY_MS.
            is Api.Result.Err -> if (e == epoch) {
                // A 404 waits the full two hours. For any other error, sysAt becomes now minus 115
                // minutes (TTL 120 min minus retry 5 min), so the TTL check at the top of
                // ensureSys passes again 5 minutes later.
                sysAt = if (r.status == 404) System.currentTimeMillis()
                        else System.currentTimeMillis() - (SYS_TTL_MS - SYS_RETRY_MS)
            }
        }
    }

    /** Current epoch, to be passed back to [applySysJson]. */
    fun sysEpoch(): Int = epoch

    /** Apply a /sys list that was already downloaded elsewhere. Same merge
     *  rules as [applySysList]; a no-op if the session moved on meanwhile. */
    fun applySysJson(context: Context, arr: org.json.JSONArray, e: Int) {
        if (e != epoch) return
        val parsed = runCatching { ChannelProfileApi.parseProfiles(arr) }
            .getOrNull() ?: return
        // All-or-nothing: a short list or one entry that is not a system chat
        // and nothing is applied.
        if (parsed.isEmpty() || parsed.size < arr.length()) return
        if (parsed.any { SysChat.of(ChannelProfileApi.chatIdOf(it.key)) == null }) return
        applySysList(context.applicationContext, parsed, e)
    }

    private fun applySysList(app: Context, list: List<ChannelProfileApi.Profile>, e: Int) {
        // The list is discarded if clear ran since the caller read the epoch.
        if (e != epoch) return
        for (profile in list) {
            val chatId = ChannelProfileApi.chatIdOf(profile.key)
            // Do not overwrite a chat whose upload is running.
            val busy = uploads[chatId]?.running == true
            // Skipped chats keep their current profile, and sysAt is still bumped for the whole
            // list.
            if (!busy) profiles[chatId] = profile
        }
        sysAt = System.currentTimeMillis()
        saveDisk(app)
    }

    /** Loads the cached system chat profiles; channels are never cached. */
    private fun loadDisk(app: Context) {
        runCatching {
            // A null from the cache returns from loadDisk itself, leaving sysAt at 0.
            val (body, at) = ChanCache.sysProfiles() ?: return
            sysAt = at
            val disk = org.json.JSONObject(body)
            for (key in disk.keys()) {
                val obj = disk.optJSONObject(key) ?: continue
                // An entry without this field is from an older cache: make the
                // next ensureSys fetch again.
                if (!obj.has("protectContent")) sysAt = 1L
                // Entries already in memory are newer than the disk copy and are not overwritten.
                if (!profiles.containsKey(key)) {
                    // Cached entries keep their stored protectContent until a fresh fetch
                    // replaces them.
                    profiles[key] = ChannelProfileApi.parseProfile(obj)
                }
            }
        }
    }

    private fun saveDisk(app: Context) {
        runCatching {
            val disk = org.json.JSONObject()
            for ((key, p) in profiles) {
                // Only non-channel profiles are written, matching what loadDisk reads back.
                if (!key.startsWith("ch:")) disk.put(key, ChannelProfileApi.toJson(p))
            }
            ChanCache.saveSysProfiles(app, disk.toString(), sysAt)
        }
    }

    /** Fetch one chat's profile. */
    fun refresh(context: Context, chatId: String) {
        val key = ChannelProfileApi.keyOf(chatId) ?: return
        // One in-flight fetch per chat; repeated calls are ignored until it finishes.
        if (loading[chatId] == true) return
        val app = context.applicationContext
        loading[chatId] = true
        val e = epoch
        scope.launch {
            val r = ChannelProfileApi.profile(app, key)
            // After a clear, loading was already emptied, so nothing is touched here.
            if (e != epoch) return@launch
            loading.remove(chatId)
            when (r) {
                is Api.Result.Ok -> {
                    loadError.remove(chatId)
                    // A running upload owns this chat's photos until it is done.
                    if (uploads[chatId]?.running != true) apply(app, chatId, r.data)
                }
                is Api.Result.Err -> {
                    loadError[chatId] = if (r.status == 404)
                        L.t("این بخش هنوز روی سرور فعال نشده", "Not available on the server yet")
                    else r.message
                }
            }
        }
    }

    internal fun apply(
        app: Context,
        chatId: String,
        p: ChannelProfileApi.Profile,
    ) {
        profiles[chatId] = p
        // Channels are not cached on disk; their row in ChannelStore carries
        // the avatar and the about text instead.
        if (chatId.startsWith("ch:")) {
            val serverId = chatId.removePrefix("ch:")
            val channel = ChannelStore.channel(serverId)
            if (channel != null) {
                val path = p.photos.firstOrNull()?.path
                // Write only when something actually changed.
                if (channel.avatarPath != path || channel.about != p.about) {
                    ChannelStore.putChannel(channel.copy(avatarPath = path, about = p.about))
                }
            }
            return
        }
        saveDisk(app)
    }

    /** Save settings changes for a chat; channels have none here. */
    suspend fun saveSysSettings(
        context: Context,
        chatId: String,
        changes: org.json.JSONObject,
    ): Api.Result<ChannelProfileApi.Profile> {
        val key = ChannelProfileApi.keyOf(chatId)
            ?: return Api.Result.Err(L.t("این گفتگو تنظیمات ندارد", "This chat has no settings"))
        // Channels have a key but no settings, so they are rejected before any request.
        if (chatId.startsWith("ch:"))
            return Api.Result.Err(L.t("این گفتگو تنظیمات ندارد", "This chat has no settings"))
        val app = context.applicationContext
        val e = epoch
        val result = ChannelProfileApi.setSysSettings(app, key, changes)
        // The server result is returned even when the epoch moved on, but it is not applied.
        if (result is Api.Result.Ok && e == epoch) {
            apply(app, chatId, result.data)
        }
        return result
    }

    /** Save a chat's description. */
    suspend fun saveAbout(
        context: Context,
        chatId: String,
        about: String,
    ): Api.Result<ChannelProfileApi.Profile> {
        val key = ChannelProfileApi.keyOf(chatId)
            ?: return Api.Result.Err(L.t("این گفتگو توضیح ندارد", "This chat has no description"))
        val app = context.applicationContext
        val e = epoch
        val result = ChannelProfileApi.setAbout(app, key, about)
        if (result is Api.Result.Ok && e == epoch) {
            apply(app, chatId, result.data)
        }
        return result
    }

    /** Make [photoId] the main photo — optimistic, reverted on error. */
    fun setMain(context: Context, chatId: String, photoId: String, onError: (String) -> Unit) {
        val key = ChannelProfileApi.keyOf(chatId) ?: return
        val app = context.applicationContext
        // A snapshot for the revert. With no profile loaded, nothing is changed up front and
        // nothing is restored.
        val before = profiles[chatId]
        before?.let { p ->
            val photo = p.photos.firstOrNull { it.id == photoId } ?: return@let
            val reordered = listOf(photo) + p.photos.filter { it.id != photoId }
            profiles[chatId] = p.copy(photos = reordered)
        }
        val e = epoch
        scope.launch {
            when (val r = ChannelProfileApi.setMain(app, key, photoId)) {
                is Api.Result.Ok -> if (e == epoch) apply(app, chatId, r.data)
                is Api.Result.Err -> if (e == epoch) {
                    before?.let { profiles[chatId] = it }
                    onError(r.message)
                }
            }
        }
    }

    /** Delete a photo — optimistic, restored on error. */
    fun delete(context: Context, chatId: String, photoId: String, onError: (String) -> Unit) {
        val key = ChannelProfileApi.keyOf(chatId) ?: return
        val app = context.applicationContext
        val before = profiles[chatId]
        before?.let { p ->
            profiles[chatId] = p.copy(photos = p.photos.filter { it.id != photoId })
        }
        val e = epoch
        scope.launch {
            when (val r = ChannelProfileApi.delete(app, key, photoId)) {
                is Api.Result.Ok -> if (e == epoch) apply(app, chatId, r.data)
                is Api.Result.Err ->
                    if (e == epoch) {
                        before?.let { profiles[chatId] = it }
                        onError(r.message)
                    }
            }
        }
    }

    /**
     * Queue uploads. Returns immediately; the queue runs in the background.
     */
    fun addPhotos(
        context: Context,
        chatId: String,
        sources: List<Source>,
        toast: (String, Boolean) -> Unit,
    ) {
        if (sources.isEmpty() || ChannelProfileApi.keyOf(chatId) == null) return
        val q = queues.getOrPut(chatId) { ArrayDeque() }
        q.addAll(sources)
        val cur = uploads[chatId]
        // A new batch restarts total and done but keeps the failed count. A running batch only
        // grows its total.
        uploads[chatId] = if (cur == null || !cur.running) {
            UploadState(sources.size, 0, -1f, cur?.failed ?: 0, null, true)
        } else {
            cur.copy(total = cur.total + sources.size)
        }
        startQueue(context.applicationContext, chatId, toast)
    }

    /** A picked photo before scaling. */
    data class Source(val uri: android.net.Uri, val crop: PhotoPrep.Crop?)

    /** Re-queue everything sitting in the transient-failure tray. */
    fun retryFailed(context: Context, chatId: String, toast: (String, Boolean) -> Unit) {
        val fails = failedItems.remove(chatId) ?: return
        if (fails.isEmpty()) return
        val q = queues.getOrPut(chatId) { ArrayDeque() }
        q.addAll(fails)
        val cur = uploads[chatId]
        /**
         * Retried items join the running counts, or a fresh batch if none is running. The tray
         * count resets to 0 because the items are queued again.
         */
        uploads[chatId] = UploadState(
            (if (cur != null && cur.running) cur.total else 0) + fails.size,
            if (cur != null && cur.running) cur.done else 0,
            -1f, 0, null, true,
        )
        startQueue(context.applicationContext, chatId, toast)
    }

    fun dismissFailed(chatId: String) {
        failedItems.remove(chatId)?.forEach { runCatching { it.file.delete() } }
        val cur = uploads[chatId]
        // A running queue keeps its state so its progress stays visible.
        if (cur == null || !cur.running) uploads.remove(chatId)
    }

    private fun startQueue(
        app: Context,
        chatId: String,
        toast: (String, Boolean) -> Unit,
    ) {
        // There is one loop per chat. Items added while it runs are picked up from the shared
        // queue.
        if (jobs[chatId]?.isActive == true) return
        val key = ChannelProfileApi.keyOf(chatId) ?: return
        val e = epoch
        jobs[chatId] = scope.launch {
            var lastError: String? = null
            var added = 0
            while (e == epoch) {
                val q = queues[chatId] ?: break
                val slot = q.removeFirstOrNull() ?: break
                // -1 marks progress as not applicable while the photo is being scaled.
                uploads[chatId]?.let { uploads[chatId] = it.copy(progress = -1f) }
                // A source is scaled now; a slot already carrying a file is a
                // retry and keeps its temp file and clientId.
                val item: Prepared = when (slot) {
                    is Prepared -> slot
                    is Source -> {
                        val scaled = kotlinx.coroutines.withContext(
                            kotlinx.coroutines.Dispatchers.IO
                        ) { PhotoPrep.prepare(app, slot.uri, slot.crop) }
                        if (scaled == null) {
                            lastError = L.t("یکی از عکس\u200cها خوانده نشد",
                                          "One of the photos could not be read")
                            // An unreadable photo counts as done, but not as failed, and it is
                            // never uploaded.
                            uploads[chatId]?.let { uploads[chatId] = it.copy(done = it.done + 1) }
                            continue
                        }
                        // The clientId is "cp-" plus the first 24 of the UUID's 32 hex digits. It
                        // is kept across retries.
                        Prepared(scaled, "cp-${java.util.UUID.randomUUID().toString().replace("-", "").take(24)}")
                    }
                    else -> continue
                }
                val r = try {
                    uploadWithRetry(app, key, item, chatId, e)
                } finally {
                    if (e != epoch) runCatching { item.file.delete() }
                }
                // Results that land after a clear are dropped, and the temp file is
                // deleted above.
                if (e != epoch) break
                when (r) {
                    is Api.Result.Ok -> {
                        added++
                        apply(app, chatId, r.data.second)
                        runCatching { item.file.delete() }
                        uploads[chatId]?.let {
                            uploads[chatId] = it.copy(done = it.done + 1, progress = 1f)
                        }
                    }
                    is Api.Result.Err -> {
                        lastError = r.message
                        // A transient failure keeps its file and clientId for retryFailed. Any
                        // other failure deletes the file.
                        if (isTransient(r.status)) {
                            // Keep file + retry the same clientId.
                            failedItems.getOrPut(chatId) { mutableListOf() }.add(item)
                        } else {
                            runCatching { item.file.delete() }
                        }
                        uploads[chatId]?.let {
                            uploads[chatId] = it.copy(
                                done = it.done + 1,
                                failed = it.failed + 1,
                                error = r.message,
                            )
                        }
                    }
                }
            }
            if (e != epoch) return@launch
            // This removes the entry before the pause below, so an addPhotos during the pause
            // starts a new job instead of finding this one still active.
            jobs.remove(chatId)
            val st = uploads[chatId]
            val failedCount = failedItems[chatId]?.size ?: 0
            if (added > 0) {
                toast(
                    if (added == 1) L.t("عکس کانال گذاشته شد", "Channel photo set")
                    else L.t("$added عکس گذاشته شد", "$added photos added"),
                    true,
                )
            }
            // Tray items keep a stopped state so the UI can offer retry or dismiss. If every
            // failure was non-transient, the tray is empty, so the error is toasted and the state
            // removed.
            if (failedCount > 0 || (st?.failed ?: 0) > 0) {
                // The fallback state only applies if the state was removed while the loop ran.
                uploads[chatId] = (st ?: UploadState(0, 0, 0f, 0, null, false))
                    .copy(progress = 0f, failed = failedCount, error = lastError, running = false)
                if (failedCount == 0) {
                    if (lastError != null) toast(lastError, false)
                    uploads.remove(chatId)
                }
                return@launch
            }
            if (lastError != null) toast(lastError, false)
            // Brief pause before the finished state clears.
            kotlinx.coroutines.delay(600)
            // This check skips the removal when a job started during the pause, so its fresh state
            // is kept.
            if (e == epoch && jobs[chatId] == null) uploads.remove(chatId)
        }
    }

    /**
     * Three attempts total, backoff 2s then 5s, same clientId throughout.
     * Non-transient errors return immediately. The temp file is reused so
     * nothing is re-scaled.
     */
    private suspend fun uploadWithRetry(
        app: Context,
        key: String,
        p: Prepared,
        chatId: String,
        e: Int,
    ): Api.Result<Pair<ChannelProfileApi.Photo, ChannelProfileApi.Profile>> {
        var last: Api.Result<Pair<ChannelProfileApi.Photo, ChannelProfileApi.Profile>> =
            Api.Result.Err("")
        // Attempts happen at 0 s, then 2 s and 5 s after the previous failure, so at most 7 s is
        // spent waiting.
        for (attempt in 0 until 3) {
            if (e != epoch) return last
            if (attempt > 0) kotlinx.coroutines.delay(if (attempt == 1) 2_000L else 5_000L)
            last = ChannelProfileApi.upload(app, key, p.file, "image/jpeg", p.clientId) { f ->
                if (e == epoch) uploads[chatId]?.let { if (it.progress != f) uploads[chatId] = it.copy(progress = f) }
            }
            when (last) {
                is Api.Result.Ok -> return last
                is Api.Result.Err -> if (!isTransient(last.status)) return last
            }
        }
        return last
    }

    /** No status or a server error: worth retrying. */
    private fun isTransient(status: Int): Boolean = status <= 0 || status >= 500
}
