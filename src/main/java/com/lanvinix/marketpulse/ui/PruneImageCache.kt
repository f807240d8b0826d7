package com.lanvinix.marketpulse.ui

import android.app.Application
import com.lanvinix.marketpulse.net.ImageCache

// Trims the image cache with its default limit.
internal suspend fun pruneImageCache(app: Application) {
    ImageCache.prune(app)
}
