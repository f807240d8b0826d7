/*
 * Uploads a recorded voice file to the admin voice endpoint as a raw body and returns the hosted
 * URL from the JSON `data.url` field. Local checks on existence and size run first and reject the
 * file before any network call. DirectNetwork.perform runs the request block, possibly more than
 * once, so each attempt rewinds the shared Api.VoiceUpload progress state. Every exit path ends
 * that state with Api.VoiceUpload.finish: the early returns pass their message, cancellation
 * passes null, and the try result passes its error message or null.
 */
package com.lanvinix.marketpulse.net

import android.content.Context
import android.os.SystemClock
import android.util.Log

import com.lanvinix.marketpulse.util.Fa

import java.io.File
import java.io.FileInputStream
import java.net.URLEncoder
import java.util.concurrent.CancellationException

import org.json.JSONObject

/**
 * آپلود مستقیم فایل ویس ضبط‌شده: جریان باینری خام با `Content-Type: audio/mp4`
 * و نام فایل در هدر `x-file-name`.
 */
internal suspend fun uploadVoice(
    file: File,
    context: Context,
    onProgress: ((sent: Long, total: Long) -> Unit)? = null,
): Api.Result<String> {
    // A missing file reports a length of 0, so the `length <= 0` test also covers it.
    val length = file.length()
    if (!file.exists() || length <= 0) {
        Api.VoiceUpload.finish("فایلِ ویس روی گوشی پیدا نشد — دوباره ضبط کنید")
        return Api.Result.Err("فایلِ ویس روی گوشی پیدا نشد — دوباره ضبط کنید")
    }
    // سقف حجم روی گوشی، پیش از شروع آپلود.
    if (length > 90 * 1024 * 1024) {
        // The cap is 90 × 1024 × 1024 = 94,371,840 bytes; a file of 94,371,841 bytes is rejected
        // here.
        val size = Fa.bytes(length)
        val cap = Fa.bytes(90L * 1024 * 1024)
        val limit = Fa.d(Api.MAX_VOICE_MINUTES)
        val msg = "این ویس $size است و از سقفِ $cap (حدود $limit دقیقه ضبط) " +
            "بیشتر است. ویس روی گوشی محفوظ است؛ آن را در چند بخشِ کوتاه‌تر منتشر کنید."
        Api.VoiceUpload.finish(msg)
        return Api.Result.Err(msg)
    }
    // Progress state starts only after validation, so rejected files never show an in-progress
    // upload.
    Api.VoiceUpload.begin(length)

    // URLEncoder turns spaces into '+', so they are swapped for %20; "my voice.m4a" becomes
    // "my%20voice.m4a".
    val encodedName = URLEncoder.encode(file.name, "UTF-8").replace("+", "%20")
    // The `.also` on this expression calls finish with the Err message, or null on success.
    return try {
        DirectNetwork.perform(context, "https://www.tradehub.example/api/admin/voice-upload", false, budgetMs = 90_000) { a ->
            // هر تلاش از ابتدای فایل.
            Api.VoiceUpload.rewind()
            val conn = a.conn
            conn.requestMethod = "POST"
            conn.readTimeout = 240_000
            conn.doOutput = true
            conn.instanceFollowRedirects = false
            conn.setRequestProperty("Content-Type", "audio/mp4")
            conn.setRequestProperty("x-file-name", encodedName)
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("User-Agent", "TradeHubVIP-Android")
            Session.cookieHeader(context)?.let { conn.setRequestProperty("Cookie", it) }
            // The declared length must equal the bytes the loop writes, which is the file length
            // read above.
            conn.setFixedLengthStreamingMode(length)

            val buffer = ByteArray(64 * 1024)
            FileInputStream(file).use { fin ->
                conn.outputStream.use { out ->
                    var sent = 0L
                    var lastReport = 0L
                    var bodyMarked = false
                    while (true) {
                        val n = fin.read(buffer)
                        if (n < 0) break
                        // A zero-byte read adds nothing and is skipped rather than treated as end
                        // of file.
                        if (n == 0) continue
                        out.write(buffer, 0, n)
                        sent += n
                        // پس از ۲۵۶ کیلوبایت، بدنه ارسال‌شده علامت می‌خورد.
                        if (!bodyMarked && sent >= 262_144L) {
                            a.markBodySent()
                            bodyMarked = true
                        }
                        val now = SystemClock.elapsedRealtime()
                        // گزارش پیشرفت حداکثر هر ۱۵۰ میلی‌ثانیه، و همیشه در پایان.
                        if (now - lastReport >= 150 || sent >= length) {
                            lastReport = now
                            Api.VoiceUpload.advance(sent)
                            onProgress?.invoke(sent, length)
                        }
                    }
                    out.flush()
                }
            }
            // This covers files under 262,144 bytes, such as a 100 KB file, where the loop never
            // marked the body as sent.
            a.markBodySent()
            Api.VoiceUpload.waitForServer()
            onProgress?.invoke(length, length)

            val code = a.status()
            val text = (if (code in 200..299) conn.inputStream else conn.errorStream)
                ?.bufferedReader()?.use { it.readText() }.orEmpty().ifBlank { "{}" }
            // A body that is not JSON yields null instead of throwing, so the server-message
            // helper still receives the status code.
            val obj = try { JSONObject(text) } catch (_: Exception) { null }

            when {
                // ریدایرکت به‌عنوان نشست منقضی گزارش می‌شود.
                code in 300..399 ->
                    Api.Result.Err("نشست شما منقضی شده — دوباره وارد شوید. ویس روی گوشی محفوظ است.", 401)
                // Success needs a 2xx code, `success` set to true and a non-blank `data.url`; a
                // missing URL still counts as an error.
                code in 200..299 && obj?.optBoolean("success") == true -> {
                    val url = obj.optJSONObject("data")?.optString("url").orEmpty()
                    if (url.isNotBlank()) Api.Result.Ok(url)
                    else Api.Result.Err(Api.voiceServerMessage(code, obj), code)
                }
                else -> Api.Result.Err(
                    Api.voiceServerMessage(code, obj), code,
                )
            }
        }
    } catch (e: CancellationException) {
        // Progress state is cleared without a message, and the exception is rethrown so coroutine
        // cancellation propagates.
        Api.VoiceUpload.finish(null)
        throw e
    } catch (e: Exception) {
        Log.w(
            "TradeHub",
            "آپلود ویس ناموفق (${Api.VoiceUpload.sentBytes} از $length بایت)",
            e,
        )
        // The error message is built from the exception and the bytes sent so far, compared with
        // the total length.
        Api.Result.Err(Api.voiceNetworkMessage(e, Api.VoiceUpload.sentBytes, length))
    }.also { Api.VoiceUpload.finish((it as? Api.Result.Err)?.message) }
}
