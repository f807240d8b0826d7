/*
 * Sends one file as a single-part multipart/form-data POST to an endpoint on the site chosen by
 * the caller. It returns the string stored under resultKey in the reply's data object. As in the
 * document upload, DirectNetwork.perform supplies the connection, and failures map to an Err built
 * from the server message or failMessage.
 */
package com.lanvinix.marketpulse.net

import android.content.Context
import android.util.Log
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import org.json.JSONObject

/**
 * Uploads a file as a multipart POST to [endpoint] and returns the string
 * stored under [resultKey] in the response `data` object.
 */
internal suspend fun performFileUpload(
    context: Context,
    endpoint: String,
    failMessage: String,
    resultKey: String,
    field: String,
    file: File,
    mime: String
): Api.Result<String> {
    // A fresh random UUID in each boundary makes it unlikely to appear inside the file bytes.
    val boundary = "----MarketPulseVIP${UUID.randomUUID()}"
    return try {
        DirectNetwork.perform(
            context, "https://www.marketpulse.example$endpoint",
            retrySafe = false, connectTimeoutMs = 90_000
        ) { attempt ->
            val conn = attempt.conn
            conn.requestMethod = "POST"
            conn.readTimeout = 60_000
            conn.doOutput = true
            conn.instanceFollowRedirects = false
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            conn.setRequestProperty("User-Agent", "MarketPulseVIP-Android")
            Session.cookieHeader(context)?.let { conn.setRequestProperty("Cookie", it) }
            // With no streaming mode set, HttpURLConnection buffers this whole body before
            // sending. The body is one part: the opening boundary, the part headers, a blank line
            // and then the raw file bytes.
            conn.outputStream.use { out ->
                out.write(("--$boundary\r\n").toByteArray())
                out.write(
                    ("Content-Disposition: form-data; name=\"$field\"; filename=\"${file.name}\"\r\n" +
                        "Content-Type: $mime\r\n\r\n").toByteArray()
                )
                file.inputStream().use { it.copyTo(out) }
                // The closing delimiter ends with "--", which marks the last part.
                out.write("\r\n--$boundary--\r\n".toByteArray())
            }
            attempt.markBodySent()

            val status = attempt.status()
            val stream = if (status in 200..299) conn.inputStream else conn.errorStream
            val raw = stream?.bufferedReader()?.use { it.readText() } ?: ""
            val json = JSONObject(raw.ifBlank { "{}" })
            // A 2xx status still fails when the JSON lacks success=true.
            if (status !in 200..299 || !json.optBoolean("success")) {
                return@perform Api.Result.Err(json.optString("message").ifBlank { failMessage }, status)
            }
            // A missing data object or resultKey throws JSONException, which the catch below turns
            // into failMessage.
            Api.Result.Ok(json.getJSONObject("data").getString(resultKey))
        }
    } catch (e: CancellationException) {
        // Rethrowing keeps coroutine cancellation from being reported as an upload failure.
        throw e
    } catch (e: Exception) {
        Log.w("MarketPulse", failMessage, e)
        Api.Result.Err(failMessage)
    }
}
