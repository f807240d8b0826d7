/*
 * Sends a request with the session cookie, writing a JSON body when one is given. The reply is
 * turned into Ok with the parsed object, or Err with a message and a status. A 401 or 403 reply
 * keeps its code only when isOwnApiError accepts the JSON. Otherwise it is reported as 503, and so
 * are unparseable auth replies. Only GET replies are stashed in OfflineVault.
 */
package com.lanvinix.marketpulse.net

import android.content.Context
import android.util.Log
import com.lanvinix.marketpulse.v6.net.OfflineVault
import org.json.JSONObject
import java.util.concurrent.CancellationException

/** JSON request, returning the parsed body on success or an [Api.Result.Err] otherwise. */
internal suspend fun Api.requestBody(
    method: String,
    ctx: Context,
    path: String,
    retrySafe: Boolean,
    readTimeoutMs: Int,
    body: JSONObject?,
): Api.Result<JSONObject> {
    // The vault owner is looked up only for GET, so other methods never stash a reply.
    val vaultOwner = if (method == "GET") OfflineVault.owner(ctx) else null
    return try {
        DirectNetwork.perform(ctx, "https://www.app.example" + path, retrySafe) { attempt ->
            val conn = attempt.conn
            conn.requestMethod = method
            conn.readTimeout = readTimeoutMs
            conn.instanceFollowRedirects = false
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("User-Agent", "AppVIP-Android")
            val cookie = Session.cookieHeader(ctx)
            if (cookie != null) conn.setRequestProperty("Cookie", cookie)
            if (body != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                attempt.markBodySent()
            }
            val code = attempt.status()
            // Cookies are saved before the reply is classified, so error and redirect responses
            // update the session too.
            Session.captureCookies(ctx, conn)
            val text = (if (code in 200..299) conn.inputStream else conn.errorStream)
                ?.use { it.bufferedReader().readText() } ?: ""
            // Redirects are not followed. A 307 whose Location isOwnLoginRedirect accepts becomes
            // 401, any other 307 becomes 503, and other 3xx codes keep their own value, for
            // example 302.
            if (code in 300..399) {
                if (code == 307 && isOwnLoginRedirect(conn.getHeaderField("Location"))) {
                    return@perform Api.Result.Err("دسترسی ندارید", 401)
                }
                return@perform if (code == 307) {
                    Api.Result.Err("سرور موقتا در دسترس نیست — چند لحظه بعد دوباره تلاش کنید", 503)
                } else {
                    Api.Result.Err("دسترسی ندارید", code)
                }
            }
            val json = try {
                // A blank body parses as an empty object, so a 204 reply gives Ok({}) because
                // success defaults to true.
                JSONObject(text.ifBlank { "{}" })
            } catch (e: Exception) {
                // Unparseable text on 401 or 403 is reported as 503, while 5xx keeps its code. For
                // example, an HTML 502 gives Err with 502, and an HTML 404 falls through to Err
                // with 404.
                if (code == 401 || code == 403 || code >= 500) {
                    return@perform Api.Result.Err(
                        "سرور موقتا در دسترس نیست — چند لحظه بعد دوباره تلاش کنید",
                        if (code < 500) 503 else code
                    )
                }
                return@perform Api.Result.Err("پاسخ سرور قابل خواندن نبود ($code)", code)
            }
            if (code == 401 || code == 403) {
                if (isOwnApiError(json)) Api.Result.Err(json.optString("message").ifBlank { "خطای سرور ($code)" }, code)
                else Api.Result.Err("سرور موقتا در دسترس نیست — چند لحظه بعد دوباره تلاش کنید", 503)
            } else if (code in 200..299 && json.optBoolean("success", true)) {
                if (vaultOwner != null) OfflineVault.stash(ctx, path, text, vaultOwner)
                Api.Result.Ok(json)
            } else {
                // The fallback message includes the status when the JSON has no usable message.
                Api.Result.Err(json.optString("message").ifBlank { "خطای سرور ($code)" }, code)
            }
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Only the part of the path before '?' is logged, so query parameters stay out of the log.
        Log.w(
            "AppNet",
            "درخواست ناموفق ${method} ${path.substringBefore('?')} -> ${e.javaClass.name}: ${e.message}",
            e
        )
        Api.Result.Err("اتصال به سرور برقرار نشد (${e.javaClass.simpleName})")
    }
}
