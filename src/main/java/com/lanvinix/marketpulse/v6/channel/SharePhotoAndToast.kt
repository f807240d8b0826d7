/*
 * Tries to share a photo and shows a toast only when sharing reports failure; success stays
 * silent.
 */
package com.lanvinix.marketpulse.v6.channel

import android.content.Context
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.v6.L

internal suspend fun sharePhotoAndToast(context: Context, photo: ChannelProfileApi.Photo, model: AppViewModel) {
    if (!sharePhoto(context, photo)) {
        model.showToast(L.t("هم\u200cرسانی ممکن نشد", "Could not share"), false)
    }
}
