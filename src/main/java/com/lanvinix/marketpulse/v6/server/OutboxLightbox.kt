package com.lanvinix.marketpulse.v6.server

import com.lanvinix.marketpulse.ui.AppViewModel

/** Open an outbox item's Lightbox when the item has a lightbox URI. */
suspend fun openOutboxLightbox(item: ChannelOutbox.Item, vm: AppViewModel) {
    // Items without a lightbox URI leave the view model untouched.
    val uri = ChannelOutbox.lightboxUri(item) ?: return
    vm.openLightbox(uri)
}
