package com.lanvinix.marketpulse.ui.screens

import android.content.Context
import android.net.Uri
import com.lanvinix.marketpulse.ui.AppViewModel

/** تصاویرِ برگشتی از انتخابگر گالری را به acceptImages می‌سپارد. */
suspend fun acceptPickedImages(vm: AppViewModel, context: Context, uris: List<Uri>) =
    acceptImages(vm, context, uris)
