package com.lanvinix.marketpulse.ui.components

import android.content.Context
import android.net.Uri

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/**
 * ImageBitmap variant of [loadBitmap] for the Compose UI; null when
 * [loadBitmap] returns null.
 */
suspend fun loadUriImage(context: Context, uri: Uri, maxEdge: Int): ImageBitmap? = loadBitmap(context, uri, maxEdge)?.asImageBitmap()
