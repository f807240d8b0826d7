/*
 * Uploads a picked document to the admin doc-upload endpoint as a raw octet-stream POST, reading
 * it straight from the ContentResolver. The request runs inside DirectNetwork.perform, which hands
 * the lambda an attempt holding the connection. The lambda sends the body, marks it sent and then
 * reads the status. The JSON reply becomes an Api.DocUpload, or an Err carrying the server message
 * and status.
 */
package com.lanvinix.marketpulse.net

import android.content.Context
import android.net.Uri
import android.util.Log
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import org.json.JSONObject

/**
 * Streams the picked document straight from the ContentResolver instead of
 * buffering it, using a raw POST with an octet-stream body and the URL-encoded
 * file name in x-file-name. Returns the uploaded file's url, name and size.
 */
internal suspend fun performDocUpload(
    context: Context, fileName: String, size: Long, source: Uri
): Api.Result<Api.DocUpload> {
    return try {
        // URLEncoder encodes spaces as "+", so the replace turns "my file.pdf" into
        // "my%20file.pdf" for the header value.
        val safeName = URLEncoder.encode(fileName, "UTF-8").replace("+", "%20")
        DirectNetwork.perform(
            context, "https://www.marketpulse.example/api/admin/doc-upload",
            retrySafe = false, connectTimeoutMs = 90_000
        ) { attempt ->
            val conn = attempt.conn
            conn.requestMethod = "POST"
            conn.readTimeout = 120_000
            conn.doOutput = true
            conn.instanceFollowRedirects = false
            conn.setRequestProperty("Content-Type", "application/octet-stream")
            conn.setRequestProperty("x-file-name", safeName)
            conn.setRequestProperty("User-Agent", "MarketPulseVIP-Android")
            Session.cookieHeader(context)?.let { conn.setRequestProperty("Cookie", it) }
            // A known size lets the body stream with a fixed Content-Length; a size of 0 or less
            // falls back to chunked transfer, where 0 asks for the default chunk size.
            if (size > 0) conn.setFixedLengthStreamingMode(size)
            else conn.setChunkedStreamingMode(0)
            // openInputStream can return null, and then the upload ends with an Err before any
            // bytes are written.
            val input = context.contentResolver.openInputStream(source)
                ?: return@perform Api.Result.Err("این فایل خوانده نشد")
            input.use { inStream -> conn.outputStream.use { inStream.copyTo(it) } }
            attempt.markBodySent()

            val status = attempt.status()
            // An error status may have no error stream, which leaves raw empty.
            val stream = if (status in 200..299) conn.inputStream else conn.errorStream
            val raw = stream?.bufferedReader()?.use { it.readText() } ?: ""
            // A blank body is parsed as "{}", so optBoolean("success") is false and the error
            // branch is taken.
            val json = JSONObject(raw.ifBlank { "{}" })
            if (status !in 200..299 || !json.optBoolean("success")) {
                return@perform Api.Result.Err(
                    json.optString("message").ifBlank { "آپلود فایل ناموفق بود" }, status
                )
            }
            val data = json.getJSONObject("data")
            // The server's name and size win when present; otherwise the caller's values are used,
            // and a negative size is clamped to 0.
            Api.Result.Ok(
                Api.DocUpload(
                    path = data.getString("url"),
                    name = data.optString("name").ifBlank { fileName },
                    size = data.optLong("size", size).coerceAtLeast(0)
                )
            )
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so that coroutine cancellation is not turned into an Err.
        throw e
    } catch (e: Exception) {
        // Other exceptions, such as I/O errors or a missing "data" or "url", become a generic Err
        // with no status.
        Log.w("MarketPulse", "آپلود فایل ناموفق بود", e)
        Api.Result.Err("آپلود فایل ناموفق بود")
    }
}
