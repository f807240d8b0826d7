package com.lanvinix.marketpulse.v6.channel

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.lanvinix.marketpulse.ui.AppViewModel

/**
 * Wraps a callback; pick runs it on every call, with no guard.
 */
class PhotoAdder(private val open: () -> Unit) {
    fun pick() = open()
}

/**
 * عکس‌افزای کانال [chatId]: گالری را باز می‌کند، عکس‌های انتخاب‌شده را یکی‌یکی برش می‌دهد
 * ([PhotoCropDialog]) و در صف آپلود [ChannelProfileStore.addPhotos] می‌گذارد.
 */
@Composable
fun rememberPhotoAdder(vm: AppViewModel, chatId: String): PhotoAdder {
    val context = LocalContext.current
    var picked by remember(chatId) { mutableStateOf<List<Uri>>(emptyList()) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        picked = uris
    }
    if (picked.isNotEmpty()) PhotoCropDialog(
        uris = picked,
        onDone = { sources ->
            picked = emptyList()
            ChannelProfileStore.addPhotos(context, chatId, sources) { m, ok -> vm.showToast(m, ok) }
        },
        onCancel = { picked = emptyList() },
    )
    return remember(chatId, launcher) { PhotoAdder { launcher.launch("image/*") } }
}
