package com.lanvinix.marketpulse.notify

import android.util.Log
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * Thin wrapper around FCM token retrieval. Failures (including Firebase not being
 * available) yield null instead of crashing.
 */
object Push {
    private const val TAG = "LanviNix"

    /** The device's FCM token, or null if Firebase isn't available / it couldn't be fetched. */
    suspend fun token(): String? = suspendCancellableCoroutine { cont ->
        try {
            // getInstance throws when no FirebaseApp is initialized; the catch below turns that
            // into a null token.
            FirebaseMessaging.getInstance().token
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) cont.resume(task.result)
                    else {
                        Log.w(TAG, "گرفتن توکن پوش ناموفق بود", task.exception)
                        // Resume with null on failure too, so the caller never waits forever for a
                        // token.
                        cont.resume(null)
                    }
                }
        } catch (e: Exception) {
            // Firebase not available — no push token.
            Log.w(TAG, "Firebase در دسترس نیست", e)
            // Resuming is skipped once the caller has cancelled, since the continuation is then
            // already finished.
            if (cont.isActive) cont.resume(null)
        }
    }
}
