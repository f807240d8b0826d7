/*
 * Saves a photo to the gallery, then shows a toast in both languages whose text and flag follow
 * the result.
 */
package com.lanvinix.marketpulse.v6.channel

import android.content.Context
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.v6.L

internal suspend fun savePhotoAndToast(context: Context, photo: ChannelProfileApi.Photo, model: AppViewModel) {
    val ok = saveToGallery(context, photo)
    model.showToast(L.t(if (ok) "در گالری ذخیره شد" else "ذخیره نشد", if (ok) "Saved to gallery" else "Could not save"), ok)
}
