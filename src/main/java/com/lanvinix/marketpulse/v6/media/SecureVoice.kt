package com.lanvinix.marketpulse.v6.media

import android.content.Context
import android.media.MediaDataSource
import java.io.IOException

/** Opens a downloaded voice message for playback; fails when the recording is
 *  not fully on the phone. */
class SecureVoice(private val app: Context, private val url: String) {
    fun open(): MediaDataSource {
        val entry = MediaCacheStore.acquire(app, url, MediaKind.VOICE, false)
        // An incomplete entry is detached here, because no SecureSource will own it.
        if (!entry.isComplete) {
            entry.detach()
            throw IOException("voice is no longer on the phone")
        }
        // From here on, the source owns the entry and detaches it when closed.
        return SecureSource(entry)
    }
}
