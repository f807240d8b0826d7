package com.lanvinix.marketpulse.ui.components

import android.content.Context
import android.net.Uri

/** Aspect ratio of [u], as read by [readAspect]. */
suspend fun loadAspect(context: Context, u: Uri): Float? = readAspect(context, u)
