package com.lanvinix.marketpulse.ui.screens

import android.content.Context
import android.net.Uri
import com.lanvinix.marketpulse.ui.AppViewModel

/** فایل‌های برگشتی از مرورگر فایل را به acceptImages می‌سپارد. */
suspend fun acceptPickedFiles(vm: AppViewModel, context: Context, uris: List<Uri>) =
    acceptImages(vm, context, uris)
