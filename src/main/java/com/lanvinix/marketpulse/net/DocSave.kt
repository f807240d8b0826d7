package com.lanvinix.marketpulse.net

import android.content.ActivityNotFoundException
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.util.Log
import android.webkit.MimeTypeMap
import androidx.compose.runtime.mutableStateMapOf
import com.lanvinix.marketpulse.util.Docs
import com.lanvinix.marketpulse.v6.L
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Saves attached documents: on Android 10+ into Download/ via MediaStore, below that only to a
 * location the caller picked.
 */
object DocSave {

    /** True when a save can land silently in Download/ (Android 10+). Below that, use [saveTo]. */
    val direct: Boolean get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

    /** Per-file save state, keyed by the file's path. */
    sealed class State {
        /** [percent] is 0..100, or -1 when the size isn't known yet. */
        data class Working(val percent: Int) : State()
        /**
         * inDownloads is false for a picked location, which gets the generic "File saved" message.
         */
        data class Saved(val uri: Uri, val mime: String, val inDownloads: Boolean) : State()
    }

    /** Extension lookup first, then the document table, else a generic binary type. */
    fun mimeOf(name: String): String {
        // Example: "archive.tar.gz" gives "gz". A name with no dot gives "", so the lookup falls
        // through.
        val ext = name.substringAfterLast('.', "").lowercase(Locale.ROOT)
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
            ?: Docs.mimeOf(name).takeIf { it != "*/*" }
            ?: "application/octet-stream"
    }

    val states = mutableStateMapOf<String, State>()
    private val jobs = HashMap<String, Job>()
    /**
     * After withContext, launch bodies resume on main. That keeps the state map and the
     * unsynchronised jobs map touched from main when a save finishes.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val main = Handler(Looper.getMainLooper())

    /** Save a file; onMessage receives a status line and whether the save succeeded. */
    fun start(context: Context, file: AttachedFile, target: Uri? = null, onMessage: (String, Boolean) -> Unit) {
        // Re-pressing an active save cancels it.
        jobs[file.path]?.takeIf { it.isActive }?.let { cancel(file.path); return }
        // Below Q without a chosen location there is nowhere to write: the caller must have asked first.
        if (target == null && !direct) return
        val app = context.applicationContext
        // Captured per save. If reset() bumps the epoch while this save runs, its result no longer
        // matches and is thrown away.
        val epoch = this.epoch
        states[file.path] = State.Working(-1)
        jobs[file.path] = scope.launch {
            // A cancelled save drops its progress entry.
            val outcome = try {
                if (target != null) saveTo(app, file, target, file.path, epoch)
                else saveToDownloads(app, file, file.path, epoch)
            } catch (ce: kotlinx.coroutines.CancellationException) {
                // After a reset the map belongs to the next epoch, so only this epoch's own
                // Working row is dropped, and only while no newer save holds the path. A Saved row
                // is left alone.
                val own = (jobs[file.path] ?: coroutineContext[Job]) === coroutineContext[Job]
                if (epoch == this@DocSave.epoch && own && states[file.path] is State.Working) states.remove(file.path)
                throw ce
            }
            // reset() has already cleared jobs and states, or will do so on main. Writing the
            // outcome now would bring back a row from before the reset.
            if (epoch != this@DocSave.epoch) return@launch
            jobs.remove(file.path)
            when (outcome) {
                is Outcome.Done -> {
                    states[file.path] = outcome.state
                    onMessage(
                        when {
                            outcome.already -> L.t("این فایل قبلا در پوشه دانلودها ذخیره شده است", "This file is already in your Downloads folder")
                            outcome.state.inDownloads -> L.t("در پوشه دانلودها ذخیره شد", "Saved to your Downloads folder")
                            else -> L.t("فایل ذخیره شد", "File saved")
                        },
                        true,
                    )
                }
                is Outcome.Failed -> { states.remove(file.path); onMessage(outcome.message, false) }
            }
        }
    }

    /** Stop a save in flight. A copy cancelled midway is partial, so the row is removed with it. */
    fun cancel(path: String) {
        // The job is removed before it is cancelled, so a later start() for the same path sees no
        // active job and begins a new save.
        jobs.remove(path)?.cancel()
        if (states[path] is State.Working) states.remove(path)
    }

    /** Open a finished save in a viewer app. */
    fun open(context: Context, saved: State.Saved): Boolean = try {
        context.startActivity(Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(saved.uri, saved.mime)
            // The viewer app needs a read grant for a MediaStore or picked Uri. NEW_TASK allows an
            // application context.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }); true
    } catch (_: ActivityNotFoundException) { false }
    catch (t: Exception) { Log.w(TAG, "open saved file: $t"); false }

    /** Bumps the epoch so in-flight saves discard their results, then cancels them and clears all state. */
    @Volatile private var epoch = 0
    fun reset() {
        epoch++
        main.post { jobs.values.forEach { it.cancel() }; jobs.clear(); states.clear() }
    }

    /** Report progress as a percentage, hopping to main: states are watched in composition. */
    private fun progressOf(key: String, e: Int): (Long, Long) -> Unit = { copied, total ->
        val pct = if (total > 0) (copied * 100 / total).toInt().coerceIn(0, 100) else -1
        main.post { if (e == epoch && states[key] is State.Working) states[key] = State.Working(pct) }
    }

    // Which refusal the server gave, so the message can say something true.
    private fun failText(): String = when (DocCache.lastFailStatus) {
        // Reads DocCache's last recorded status. The text reflects whichever fetch failed most
        // recently.
        401, 403 -> L.t(
            "برای دریافت فایل، اشتراک شما باید فعال باشد",
            "Your subscription must be active to get this file",
        )
        404 -> L.t(
            "این فایل روی سرور پیدا نشد",
            "This file was not found on the server",
        )
        else -> L.t(
            "دریافت فایل ممکن نشد؛ اینترنت را بررسی کنید",
            "Could not get the file; check your internet",
        )
    }

    /** Copy a file to a location the user explicitly chose. */
    private suspend fun saveTo(app: Context, file: AttachedFile, target: Uri, key: String, e: Int): Outcome =
        withContext(Dispatchers.IO) {
            val mime = mimeOf(file.name)
            // -1 stays when openOutputStream returns null or the copy throws. Any negative result
            // from copyTo counts as failure too.
            var bytes = -1L
            try {
                app.contentResolver.openOutputStream(target, "w")?.use { out ->
                    // A copy that fails or is cancelled midway leaves the destination truncated: the incomplete file is deleted below.
                    bytes = DocCache.copyTo(app, file.path, file.name, out, progressOf(key, e))
                }
            } catch (ce: kotlinx.coroutines.CancellationException) {
                // The picked target is treated as a document Uri. If deletion fails (runCatching),
                // the truncated file stays where the user chose.
                runCatching { DocumentsContract.deleteDocument(app.contentResolver, target) }
                throw ce
            } catch (t: Exception) { Log.w(TAG, "save to picked location: $t") }
            if (bytes < 0) {
                runCatching { DocumentsContract.deleteDocument(app.contentResolver, target) }
                return@withContext Outcome.Failed(failText())
            }
            Outcome.Done(State.Saved(target, mime, inDownloads = false))
        }

    private suspend fun saveToDownloads(app: Context, file: AttachedFile, key: String, e: Int): Outcome =
        withContext(Dispatchers.IO) {
            val resolver = app.contentResolver
            // VOLUME_EXTERNAL_PRIMARY is a Q+ constant. This path is reached only when direct is
            // true.
            val collection = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            val name = displayName(file)
            val mime = mimeOf(name)

            // Saving the same file twice must not leave two copies.
            existing(app, collection, name, file.sizeBytes)?.let {
                // already=true selects the "already in your Downloads" message instead of "saved".
                return@withContext Outcome.Done(State.Saved(it, mime, inDownloads = true), already = true)
            }

            val row = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, name)
                put(MediaStore.Downloads.MIME_TYPE, mime)
                put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                // Hidden from the Downloads UI until the bytes are whole: a killed copy must not leave a truncated file behind looking kept.
                put(MediaStore.Downloads.IS_PENDING, 1)
            }
            val uri = try {
                // A null Uri and a thrown exception both end in the same Downloads failure
                // message.
                resolver.insert(collection, row)
            } catch (t: Exception) {
                Log.w(TAG, "insert into Downloads: $t")
                null
            } ?: return@withContext Outcome.Failed(
                L.t("ذخیره در پوشه دانلودها ممکن نشد", "Could not save to your Downloads folder"),
            )

            var bytes = -1L
            try {
                resolver.openOutputStream(uri, "w")?.use { out ->
                    bytes = DocCache.copyTo(app, file.path, file.name, out, progressOf(key, e))
                }
            } catch (ce: kotlinx.coroutines.CancellationException) {
                // Cancellation is terminal: remove the pending row.
                runCatching { resolver.delete(uri, null, null) }
                throw ce
            } catch (t: Exception) { Log.w(TAG, "write into Downloads: $t") }

            // A reset during the copy also discards the row. The bytes may be whole, but nothing
            // will record them.
            if (bytes < 0 || e != epoch) {
                runCatching { resolver.delete(uri, null, null) }
                return@withContext Outcome.Failed(failText())
            }

            // A failed clear leaves the row pending.
            runCatching { resolver.update(uri, ContentValues().apply { put(MediaStore.Downloads.IS_PENDING, 0) }, null, null) }
            Log.i(TAG, "saved ${bytes}B into Download/ as $name")
            Outcome.Done(State.Saved(uri, mime, inDownloads = true))
        }

    /** Plain name, no path. Separators and control chars become '_', leading and trailing dots and spaces are trimmed. */
    private fun displayName(file: AttachedFile): String {
        val raw = file.name.substringAfterLast('/')
        // Example: "a:b?.pdf" becomes "a_b_.pdf", and ". x ." becomes "x". The result is capped at
        // 120 chars.
        val safe = raw.replace(Regex("[\\\\/:*?\"<>|\\x00-\\x1F]"), "_").trim('.', ' ').take(120)
        // A name that is only dots or spaces trims to blank. It falls back to the last segment of
        // the path.
        return safe.ifBlank { file.path.substringAfterLast('/') }
    }

    /** Same name AND same byte count means "already saved", not merely "a different file called that". */
    private fun existing(app: Context, collection: Uri, name: String, size: Long): Uri? {
        // An unknown size (0 or below) cannot confirm identity. Dedupe is skipped and a new row is
        // inserted.
        if (size <= 0) return null
        return try {
            app.contentResolver.query(
                collection,
                arrayOf(MediaStore.Downloads._ID),
                "${MediaStore.Downloads.DISPLAY_NAME}=? AND ${MediaStore.Downloads.SIZE}=? AND ${MediaStore.Downloads.IS_PENDING}=0",
                arrayOf(name, size.toString()), null,
            )?.use { c -> if (c.moveToFirst()) ContentUris.withAppendedId(collection, c.getLong(0)) else null }
        } catch (_: Exception) {
            null
        }
    }

    private sealed class Outcome {
        class Done(val state: State.Saved, val already: Boolean = false) : Outcome()
        class Failed(val message: String) : Outcome()
    }

    private const val TAG = "DocSave"
}
