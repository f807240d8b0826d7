package com.lanvinix.marketpulse.v6.server

import android.content.Context
import com.lanvinix.marketpulse.net.ImageCache
import com.lanvinix.marketpulse.net.V6Channels
import com.lanvinix.marketpulse.ui.AppViewModel

// Resolves the media path to a Uri through ImageCache and opens it in the
// lightbox; does nothing when the path cannot be resolved.
internal suspend fun openMedia(ctx: Context, m: V6Channels.Media, vm: AppViewModel) {
    // A null from ImageCache returns before vm is touched, so the lightbox state stays as it was.
    val u = ImageCache.uriOf(ctx, m.path) ?: return
    vm.openLightbox(u.toString())
}
