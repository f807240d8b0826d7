package com.lanvinix.marketpulse.v6.profile

import androidx.compose.ui.graphics.ImageBitmap

/** A loaded badge bitmap, or a failed load. */
internal class BadgeImage(val bitmap: ImageBitmap?, val failed: Boolean)
