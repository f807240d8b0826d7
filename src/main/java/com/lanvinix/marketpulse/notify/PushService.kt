/*
 * Handles Firebase Cloud Messaging callbacks. A refreshed token is sent to the server with the app
 * version name and code on a background coroutine. Each incoming message is first acknowledged and
 * then handed to PushShow for display. Both paths return early unless Session reports a logged-in
 * user.
 */
package com.lanvinix.marketpulse.notify

import android.util.Log
import com.lanvinix.marketpulse.net.Api
import com.lanvinix.marketpulse.net.Session
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * دریافت پوش FCM: ثبت توکن تازه در سرور و نمایش پیام‌های دریافتی.
 */
class PushService : FirebaseMessagingService() {

    companion object {
        private const val TAG = "LanviNix"
    }

    /**
     * The IO dispatcher keeps the token registration network call off the thread that delivers the
     * callback.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.i(TAG, "توکن پوش تازه شد")
        // A token that arrives while logged out is not sent from here.
        if (!Session.isLoggedIn(applicationContext)) return
        // خطای ثبت توکن نادیده گرفته می‌شود
        scope.launch {
            runCatching {
                Api.registerPushToken(
                    applicationContext, token, appVersion(), appVersionCode(),
                )
            }
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        if (!Session.isLoggedIn(applicationContext)) return

        val data = message.data
        // رسید تحویل برای همهٔ انواع پیام
        PushAck.received(applicationContext, data["did"])
        // The notification title and body are used only as fallbacks when the data map has no
        // title or body.
        PushShow.show(applicationContext, data, message.notification?.title, message.notification?.body)
    }

    private fun appVersion(): String = try {
        // A null versionName and any lookup failure both give "?".
        packageManager.getPackageInfo(packageName, 0).versionName ?: "?"
    } catch (e: Exception) { "?" }

    private fun appVersionCode(): Int = try {
        // A lookup failure gives 0.
        packageManager.getPackageInfo(packageName, 0).versionCode
    } catch (e: Exception) { 0 }
}
