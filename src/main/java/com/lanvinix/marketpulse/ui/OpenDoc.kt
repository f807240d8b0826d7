package com.lanvinix.marketpulse.ui

import com.lanvinix.marketpulse.net.AttachedFile
import com.lanvinix.marketpulse.net.DocCache
import com.lanvinix.marketpulse.util.Docs
import com.lanvinix.marketpulse.v6.NavBus
import com.lanvinix.marketpulse.v6.Route
import java.io.File

internal suspend fun AppViewModel.openDoc(protect: Boolean, attached: AttachedFile, epoch: Int) {
    // For example, 512 of 2048 bytes gives 25. A total of zero or less gives -1.
    val onProgress: (Long, Long) -> Unit = { read, tot ->
        docPercent = if (tot > 0L) (read * 100 / tot).toInt().coerceIn(0, 100) else -1
    }
    // Protected docs are fetched sealed and shown in the in-app viewer; others are fetched as files.
    val sealed = protect && DocCache.fetchSealed(ctx, attached.path, attached.name, onProgress = onProgress)
    val file: File? = if (protect) null
    else DocCache.fetch(ctx, attached.path, attached.name, onProgress = onProgress)
    // Checked after both fetches, so a stale result leaves docBusyPath and docPercent for the new
    // account untouched.
    if (epoch != accountEpoch) return // account changed meanwhile
    docBusyPath = null; docPercent = -1
    if (sealed) {
        // The video is closed before the viewer route is pushed.
        if (playingVideo != null) closeVideo()
        NavBus.push(Route.DocView(attached.path, attached.name))
        DocCache.prune(ctx)
        return
    }
    if (file == null) {
        // Explain the failure by the last HTTP status.
        val st = DocCache.lastFailStatus
        showToast(
            when {
                st == 401 || st == 403 -> "برای دریافت فایل، اشتراک شما باید فعال باشد"
                st == 404 -> "این فایل روی سرور پیدا نشد"
                else -> "دریافت فایل ممکن نشد — اینترنت را بررسی کنید"
            }
        )
        // The cache is not pruned after a failed fetch.
        return
    } else if (!Docs.open(ctx, file, attached.name)) {
        // No installed app could open the file.
        showToast("این فایل روی گوشی شما باز نمی‌شود — از سایت دانلودش کنید")
    }
    DocCache.prune(ctx)
}
