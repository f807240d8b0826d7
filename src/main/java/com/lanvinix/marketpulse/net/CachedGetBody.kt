/*
 * Fetches a path with GET, sending a stored ETag as If-None-Match so that a 304 reply can be
 * answered from the body remembered in memory for the same cacheKey. Api.etags and Api.lastBody
 * are shared maps, and each is locked on itself. A body is remembered only when a 2xx reply
 * carries an ETag, so the two maps are written as a pair. Bodies that are returned as Ok are also
 * stashed in OfflineVault when it reports an owner.
 */
package com.lanvinix.marketpulse.net

import android.content.Context
import com.lanvinix.marketpulse.v6.net.OfflineVault
import java.util.concurrent.CancellationException

/** GET with conditional-request (ETag/304) caching and offline vault storage. */
internal suspend fun Api.cachedGetBody(
    ctx: Context,
    path: String,
    cacheKey: String,
): Api.Result<String> {
    val owner = OfflineVault.owner(ctx)
    return try {
        DirectNetwork.perform(ctx, "https://www.app.example" + path, true) { attempt ->
            val conn = attempt.conn
            conn.requestMethod = "GET"
            conn.readTimeout = 20_000
            conn.instanceFollowRedirects = false
            conn.setRequestProperty("User-Agent", "AppVIP-Android")
            // With no ETag saved for this key, no If-None-Match header is sent, so the server has
            // no reason to answer 304.
            val etag = synchronized(Api.etags) { Api.etags[cacheKey] }
            if (etag != null) conn.setRequestProperty("If-None-Match", etag)
            val cookie = Session.cookieHeader(ctx)
            if (cookie != null) conn.setRequestProperty("Cookie", cookie)
            val code = attempt.status()
            // A 304 has no body, so the result is the body remembered for this cacheKey. If no
            // body is held, the result is an Err carrying code 304.
            if (code == 304) {
                val cached = synchronized(Api.lastBody) { Api.lastBody[cacheKey] }
                if (cached != null && owner != null) OfflineVault.stash(ctx, path, cached, owner)
                return@perform if (cached != null) Api.Result.Ok(cached)
                else Api.Result.Err("داده\u0654 کش\u200cشده موجود نیست", code)
            }
            // For non-2xx statuses the errorStream is read instead, and a null stream yields an
            // empty body.
            val body = (if (code in 200..299) conn.inputStream else conn.errorStream)
                ?.use { it.bufferedReader().readText() } ?: ""
            if (code in 200..299) {
                val newEtag = conn.getHeaderField("ETag")
                // A 2xx reply without an ETag leaves any older ETag and body pair in place, and a
                // later 304 serves that older body.
                if (newEtag != null) {
                    synchronized(Api.etags) { Api.etags[cacheKey] = newEtag }
                    synchronized(Api.lastBody) { Api.lastBody[cacheKey] = body }
                }
                if (owner != null) OfflineVault.stash(ctx, path, body, owner)
                Api.Result.Ok(body)
            } else {
                Api.Result.Err("خطای سرور ($code)", code)
            }
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine stops, instead of being turned into an Err by
        // the catch-all below.
        throw e
    } catch (e: Exception) {
        Api.Result.Err("اتصال به سرور برقرار نشد")
    }
}
