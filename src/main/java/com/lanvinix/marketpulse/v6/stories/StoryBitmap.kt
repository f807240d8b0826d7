package com.lanvinix.marketpulse.v6.stories

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap

/**
 * بیت‌مپ قابل ترسیم همراه با ابعاد و میانگین رنگ آن.
 */
class StoryBitmap(
    val image: ImageBitmap,
    val width: Int,
    val height: Int,
    val average: Color,
)
