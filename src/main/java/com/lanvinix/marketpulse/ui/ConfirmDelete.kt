package com.lanvinix.marketpulse.ui

import com.lanvinix.marketpulse.net.Api
import org.json.JSONObject

/**
 * targetId keys the local marks: Whole records it in deletedIds, voice and image clears are tagged
 * "voice:" or "img:" plus the path.
 */
internal suspend fun AppViewModel.confirmDelete(target: DeleteTarget, targetId: String) {
    val r: Api.Result<JSONObject> = when (target) {
        is DeleteTarget.Whole -> when (val row = target.row) {
            is FeedRow.Signal      -> Api.deleteItem(ctx, row.item.id)
            is FeedRow.Voice       -> Api.deleteMarketVoice(ctx, row.voice.id)
            is FeedRow.Video       -> Api.Result.Err("ویدیو از اپ حذف نمی‌شود")
        }
        is DeleteTarget.SignalVoice -> Api.clearItemVoice(ctx, target.item.id)
        is DeleteTarget.SignalImage -> {
            // Remove this image from the current image set (latest item), falling back to
            // the item the target was created with.
            val it = liveItem(target.item.id) ?: target.item
            // List minus drops only the first entry equal to path; if the path is absent, the set
            // is sent unchanged.
            Api.setItemImages(ctx, it.id, it.imagePaths - target.path)
        }
    }
    // The busy flag and job are cleared before either outcome, so a failed delete can be retried
    // from the dialog.
    deleteBusy = false
    deleteJob = null
    when (r) {
        is Api.Result.Ok  -> {
            when (target) {
                is DeleteTarget.Whole      -> deletedIds += targetId
                is DeleteTarget.SignalVoice -> localClears += "voice:$targetId"
                is DeleteTarget.SignalImage -> localClears += "img:$targetId:${target.path}"
            }
            manageRow = null; pendingDelete = null; pickingImage = false; manageNotice = null
            showToast(deletedMessage(target))
            // Forced resync of the feed after a successful delete.
            refreshFeed(force = true)
        }
        is Api.Result.Err -> {
            if (r.needsLogin) {
                // Session is gone: close the manage UI and show the message.
                manageRow = null; pendingDelete = null; pickingImage = false; manageNotice = null
                showToast(r.message)
            } else {
                // Keep the confirm dialog open and show why the delete failed.
                deleteError = when {
                    // Statuses from 500 up are checked before 0, and 0 is shown as a connection
                    // failure.
                    r.status >= 500 -> "حذف انجام نشد — سرور موقتا در دسترس نیست."
                    r.status == 0   -> "حذف انجام نشد — اتصال به سرور برقرار نشد. دوباره تلاش کنید."
                    else            -> "حذف انجام نشد — ${r.message}"
                }
            }
        }
    }
}
