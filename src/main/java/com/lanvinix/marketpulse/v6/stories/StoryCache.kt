/*
 * Keeps an in-memory map from remote story paths to local files, while SecureMedia does the
 * storing, downloading, importing and pruning. Lookups try the map first, dropping entries whose
 * file is gone, then ask SecureMedia on the IO dispatcher. cached, fetch and adopt refresh the
 * map; prune and clear trim both disk and map.
 */
package com.lanvinix.marketpulse.v6.stories

import android.content.Context
import android.util.Log
import com.lanvinix.marketpulse.v6.media.SecureMedia
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * کش استوری‌ها. کار اصلی فایل‌ها در [SecureMedia] است؛ اینجا فقط نگاشت مسیرهای
 * دور به فایل‌های محلی موجود را نگه می‌داریم.
 */
object StoryCache {
    private const val TAG = "MediaLog"

    private const val MAX_BYTES = 200L * 1024 * 1024
    /**
     * Three days: 3 × 86,400,000 = 259,200,000 ms.
     */
    private const val MAX_AGE_MS = 3L * 24 * 60 * 60 * 1000

    /**
     * Entries can go stale when files are deleted elsewhere; known and prune remove them.
     */
    private val seen = ConcurrentHashMap<String, File>()

    fun cached(context: Context, remotePath: String): File? =
        SecureMedia.cachedStory(context, remotePath).also {
            if (it != null) seen[remotePath] = it else seen.remove(remotePath)
        }

    suspend fun lookup(context: Context, remotePath: String): File? =
        known(remotePath) ?: withContext(Dispatchers.IO) { cached(context, remotePath) }

    fun known(remotePath: String): File? {
        val file = seen[remotePath] ?: return null
        if (file.exists()) return file
        // The two-argument remove only drops the entry if it still maps to this file, so a newer
        // file stored by another thread survives.
        seen.remove(remotePath, file)
        return null
    }

    suspend fun fetch(
        context: Context,
        remotePath: String,
        onProgress: ((Long, Long) -> Unit)? = null,
    ): File? = SecureMedia.fetchStory(context, remotePath, onProgress)?.also { seen[remotePath] = it }

    suspend fun adopt(context: Context, file: File, remotePath: String) = withContext(Dispatchers.IO) {
        val imported = runCatching {
            SecureMedia.adoptStory(context, file, remotePath)
        }.getOrDefault(false)
        // The source file is deleted whether or not the import succeeded.
        runCatching { if (file.exists()) file.delete() }
        if (imported) runCatching { cached(context, remotePath) }
        Unit
    }

    suspend fun prune(context: Context): Boolean = withContext(Dispatchers.IO) {
        // فایل‌های موقت آپلود استوری قدیمی‌تر از ۲۴ ساعت حذف می‌شوند
        val mediaExportCutoff = System.currentTimeMillis() - 24L * 60 * 60 * 1000
        runCatching {
            File(context.cacheDir, "story_upload").listFiles()
                ?.forEach { if (it.lastModified() < mediaExportCutoff) it.delete() }
        }

        try {
            SecureMedia.pruneStories(context, MAX_AGE_MS, MAX_BYTES)
        } catch (e: Exception) {
            Log.w(TAG, "هرس کش استوری ناموفق", e)
        }

        // The Boolean result is true only if some stale entry was removed here.
        seen.entries.removeAll { !it.value.exists() }
    }

    fun clear(context: Context) {
        forget()
        SecureMedia.clear(context, videos = false, voices = false, stories = true)
    }

    fun forget() {
        seen.clear()
    }
}
