/*
 * Adapts the publish sheet to the content lambda that AnimatedVisibility expects, so the sheet is
 * built from held launchers and state instead of a composable function. Each call turns the
 * microphone permission launcher and the three pickers into no-argument callbacks and passes them,
 * with the view model, the accent colour and the current microphone grant, to SheetBody. The
 * gallery callback tries the system image picker and falls back to the file browser if launching
 * throws. The document callback shows a toast instead when its picker fails.
 */
package com.lanvinix.marketpulse.ui.screens

import android.Manifest
import android.net.Uri
import android.util.Log
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.util.Docs

/** محتوای شیت انتشار که درون AnimatedVisibility نمایش داده می‌شود. */
class PublishSheetContent(
    private val vm: AppViewModel,
    private val accent: Color,
    private val micPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val imagePicker: ManagedActivityResultLauncher<String, List<Uri>>,
    private val filePicker: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    private val docPicker: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    private val micGranted: MutableState<Boolean>,
) : @Composable (AnimatedVisibilityScope) -> Unit {

    /**
     * Each callback is remembered with the launchers it uses as keys, so recompositions reuse the
     * same lambda and a new one is made only when one of those launchers changes.
     */
    @Composable
    override operator fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
        // درخواست مجوز میکروفون.
        val requestMic: () -> Unit = remember(micPermission) {
            { micPermission.launch(Manifest.permission.RECORD_AUDIO) }
        }
        // گالری سیستمی؛ اگر باز نشد، مرورگر فایل.
        val launchGallery: () -> Unit = remember(imagePicker, filePicker) {
            {
                try {
                    imagePicker.launch("image/*")
                } catch (e: Exception) {
                    // گالری روی این گوشی باز نشد ⇒ مرورگر فایل.
                    Log.w("PublishSheet", "انتخابگر گالری باز نشد؛ رفتن به مرورگر فایل", e)
                    // Accepting the generic binary type as well as image types lets files whose
                    // provider reports no specific image type still be picked.
                    filePicker.launch(arrayOf("image/*", "application/octet-stream"))
                }
            }
        }
        // مرورگر فایل برای تصاویر.
        val openFiles: () -> Unit = remember(filePicker) {
            {
                filePicker.launch(arrayOf("image/*", "application/octet-stream"))
            }
        }
        // مرورگر فایل برای اسناد؛ اگر باز نشد، پیام کوتاه نشان می‌دهیم.
        val openNewsDoc: () -> Unit = remember(docPicker, vm) {
            {
                try {
                    docPicker.launch(Docs.PICKER_TYPES)
                } catch (e: Exception) {
                    Log.w("PublishSheet", "مرورگر فایل باز نشد", e)
                    vm.showToast("مرورگر فایل روی این گوشی باز نشد", false)
                }
            }
        }
        // Reading micGranted.value here makes the sheet recompose when the permission result
        // updates that state.
        SheetBody(
            vm = vm,
            acc = accent,
            micGranted = micGranted.value,
            onRequestMic = requestMic,
            onLaunchGallery = launchGallery,
            onOpenFiles = openFiles,
            onOpenNewsDoc = openNewsDoc,
        )
    }
}
