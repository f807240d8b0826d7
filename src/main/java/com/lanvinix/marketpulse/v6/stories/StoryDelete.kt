package com.lanvinix.marketpulse.v6.stories

import android.content.Context

import com.lanvinix.marketpulse.net.Api
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.v6.L

// Deletes a story on the server and removes it locally on success;
// the outcome is reported in a toast.
internal suspend fun deleteStory(context: Context, id: String, vm: AppViewModel) {
    // The story is removed locally only on Ok; on Err it stays and the server's message is shown.
    val result = StoryApi.delete(context, id)
    when (result) {
        is Api.Result.Ok -> { StoryStore.removeLocal(id); vm.showToast(L.t("استوری حذف شد", "Story deleted")) }
        is Api.Result.Err -> vm.showToast(result.message, false)
    }
}
