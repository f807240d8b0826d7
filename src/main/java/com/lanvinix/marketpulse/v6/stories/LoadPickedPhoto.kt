package com.lanvinix.marketpulse.v6.stories

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.v6.L
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Decodes the picked photo off the main thread and stores it as the story's media.
internal suspend fun loadPickedPhoto(
    model: AppViewModel,
    uri: Uri,
    context: Context,
    loading: MutableState<Boolean>,
    photo: MutableState<StoryBitmap?>,
    source: MutableState<Uri?>,
    videoInfo: MutableState<StoryPrep.VideoInfo?>,
    kind: MutableState<String>,
) {
    // Any decode failure becomes null and ends in the toast below.
    val bmp = runCatching {
        withContext(Dispatchers.IO) {
            StoryPrep.decodeScaled(context, uri, 1600)
        }
    }.getOrNull()
    // Cleared on success and failure alike, so the spinner always stops.
    loading.value = false
    if (bmp == null) {
        model.showToast(L.t("عکس خوانده نشد", "Could not read the photo"), false)
    } else {
        // Average colour of the photo (1x1 downscale), with a dark fallback.
        val swatch = runCatching {
            val sample = Bitmap.createScaledBitmap(bmp, 1, 1, true)
            Color(sample.getPixel(0, 0))
        }.getOrElse { Color(0xFF1B1F27) }
        // Width and height are those of the scaled bitmap, not the source file.
        photo.value = StoryBitmap(bmp.asImageBitmap(), bmp.width, bmp.height, swatch)
        source.value = uri
        // Switched TO photo — drop any video pick.
        videoInfo.value = null
        // Kind is set last, after the photo, source and cleared video are in place.
        kind.value = "photo"
    }
}
