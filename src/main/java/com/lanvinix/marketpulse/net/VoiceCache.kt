/*
 * Hands loading a voice file by remote path to SecureMedia.fetchVoice, passing the optional
 * progress callback through and returning its possibly null result.
 */
package com.lanvinix.marketpulse.net

import android.content.Context
import com.lanvinix.marketpulse.v6.media.SecureMedia
import com.lanvinix.marketpulse.v6.media.SecureVoice

object VoiceCache {
    suspend fun fetch(
        context: Context,
        remotePath: String,
        onProgress: ((received: Long, total: Long) -> Unit)? = null,
    ): SecureVoice? =
        SecureMedia.fetchVoice(context, remotePath, onProgress)
}
