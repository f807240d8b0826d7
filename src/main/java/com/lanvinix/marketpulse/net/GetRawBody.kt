/*
 * Performs the same GET as cachedGetBody, with the session cookie but without ETag handling. A 2xx
 * body is returned as Ok and is stashed in the vault when an owner exists. Any other status
 * becomes an Err carrying that code.
 */
package com.lanvinix.marketpulse.net

import android.content.Context
import com.lanvinix.marketpulse.v6.net.OfflineVault
import java.util.concurrent.CancellationException

/** GET the path and return its raw body as a [Api.Result], without redirect-classifying it. */
internal suspend fun Api.getRawBody(ctx: Context, path: String): Api.Result<String> {
    val owner = OfflineVault.owner(ctx)
    return try {
        DirectNetwork.perform(ctx, "https://www.app.example" + path, true) { attempt ->
            val conn = attempt.conn
            conn.requestMethod = "GET"
            conn.readTimeout = 20_000
            // Redirects are not followed, so a 3xx reply becomes an Err carrying its own status,
            // for example 302.
            conn.instanceFollowRedirects = false
            conn.setRequestProperty("User-Agent", "AppVIP-Android")
            val cookie = Session.cookieHeader(ctx)
            if (cookie != null) conn.setRequestProperty("Cookie", cookie)
            val code = attempt.status()
            // A null stream gives an empty body, so a 2xx reply with nothing to read returns
            // Ok("").
            val body = (if (code in 200..299) conn.inputStream else conn.errorStream)
                ?.use { it.bufferedReader().readText() } ?: ""
            if (code in 200..299) {
                if (owner != null) OfflineVault.stash(ctx, path, body, owner)
                Api.Result.Ok(body)
            } else {
                Api.Result.Err("خطای سرور ($code)", code)
            }
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown. Every other exception becomes a connection error with no
        // status code.
        throw e
    } catch (e: Exception) {
        Api.Result.Err("اتصال به سرور برقرار نشد")
    }
}
