package com.lanvinix.marketpulse.ui.screens

import android.content.Context
import android.net.Uri
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.FeedRow
import com.lanvinix.marketpulse.util.Docs
import com.lanvinix.marketpulse.util.Fa

/** تصاویرِ برگشتی از انتخابگر گالری را به acceptImages می‌سپارد. */
suspend fun acceptPickedImages(vm: AppViewModel, context: Context, uris: List<Uri>) =
    acceptImages(vm, context, uris)

/** Most charts one post carries. */
private const val MAX_IMAGES = 3

/**
 * Picked files. While a published row is managed ([AppViewModel.manageRow]) they are linked to it
 * as documents; otherwise the images among them join the composer's charts, up to three.
 */
internal suspend fun acceptImages(vm: AppViewModel, context: Context, uris: List<Uri>) {
    if (uris.isEmpty()) return
    val row = vm.manageRow
    if (row != null) {
        val docs = uris.map { Docs.info(context, it) }
        vm.pickingImage = true
        val r = when (row) {
            is FeedRow.Signal -> vm.attachPickedDocs(docs, row.item.id, null)
            is FeedRow.Voice -> vm.attachPickedDocs(docs, null, row.voice.id)
            is FeedRow.Video -> return run { vm.pickingImage = false }
        }
        vm.pickingImage = false
        vm.manageNotice = if (r.done == docs.size) "${Fa.d(r.done)} فایل پیوست شد"
            else "${Fa.d(r.done)} از ${Fa.d(docs.size)} فایل پیوست شد" + (r.error?.let { " — $it" } ?: "")
        if (r.done > 0) vm.refreshFeed(true)
        return
    }
    // A file is an image by its provider's type, else by its name.
    val images = uris.filter { uri ->
        val type = context.contentResolver.getType(uri)?.takeIf { it != "application/octet-stream" }
            ?: Docs.mimeOf(Docs.info(context, uri).name)
        type.startsWith("image/")
    }
    val fresh = images.filter { it !in vm.pickedImages }
    val room = (MAX_IMAGES - vm.pickedImages.size).coerceAtLeast(0)
    vm.pickedImages.addAll(fresh.take(room))
    when {
        images.size < uris.size -> vm.showToast("فقط فایل تصویری به‌عنوان نمودار پذیرفته می‌شود", false)
        fresh.size > room -> vm.showToast("حداکثر ${Fa.d(MAX_IMAGES)} نمودار", false)
    }
}
