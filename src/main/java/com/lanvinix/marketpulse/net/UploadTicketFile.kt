package com.lanvinix.marketpulse.net

import android.content.Context
import android.net.Uri
import android.util.Log

import com.lanvinix.marketpulse.util.Docs

import java.net.URLEncoder
import java.util.concurrent.CancellationException

import org.json.JSONObject

/**
 * آپلود مستقیم یک فایل (ضمیمه) به یک تیکت پشتیبانی - همان تکنیک
 * [uploadVoice] (جریان باینری خام + هدر `x-file-name` به‌جای multipart)، با
 * مسیر `POST /api/account/tickets/{id}/attachments`.
 *
 * @param messageId اگر `null` نباشد، در هدر `x-message-id` فرستاده می‌شود.
 */
internal suspend fun uploadTicketFile(
    fileName: String,
    context: Context,
    ticketId: String,
    messageId: String?,
    size: Long,
    uri: Uri,
): Api.Result<Unit> {
    return try {
        // URLEncoder uses form encoding, so spaces become "+". Swapping those for "%20" gives
        // plain percent-encoding, so "my file.pdf" is sent as "my%20file.pdf".
        val encodedName = URLEncoder.encode(fileName, "UTF-8").replace("+", "%20")
        val url = "https://www.tradehub.example/api/account/tickets/$ticketId/attachments"
        DirectNetwork.perform(context, url, false, budgetMs = 90_000) { attempt ->
            val conn = attempt.conn
            conn.requestMethod = "POST"
            conn.readTimeout = 120_000
            conn.doOutput = true
            conn.instanceFollowRedirects = false
            conn.setRequestProperty("Content-Type", Docs.uploadMimeOf(fileName))
            conn.setRequestProperty("x-file-name", encodedName)
            if (messageId != null) conn.setRequestProperty("x-message-id", messageId)
            conn.setRequestProperty("User-Agent", "TradeHubVIP-Android")
            Session.cookieHeader(context)?.let { conn.setRequestProperty("Cookie", it) }
            // طول معلوم → طول ثابت؛ در غیر این صورت ارسال تکه‌ای.
            if (size > 0L) conn.setFixedLengthStreamingMode(size) else conn.setChunkedStreamingMode(0)

            // A null stream returns an error after the headers are set but before any body is
            // written.
            val input = context.contentResolver.openInputStream(uri)
                ?: return@perform Api.Result.Err("این فایل خوانده نشد")
            input.use { ins -> conn.outputStream.use { out -> ins.copyTo(out) } }
            // This is called only after the whole file has been copied.
            attempt.markBodySent()

            val code = attempt.status()
            // Error statuses carry their body on errorStream. An empty or blank body becomes "{}"
            // so parsing does not fail.
            val text = (if (code in 200..299) conn.inputStream else conn.errorStream)
                ?.bufferedReader()?.use { it.readText() }.orEmpty().ifBlank { "{}" }
            // Apart from a 413, a non-JSON body throws here and ends in the generic error below.
            val obj = if (code == 413) JSONObject() else JSONObject(text)
            if (code in 200..299 && obj.optBoolean("success")) return@perform Api.Result.Ok(Unit)

            if (code == 413) {
                // حجم بیش از حد برای سرور → پیام صریح.
                Api.Result.Err("سرور این حجم را نپذیرفت (۴۱۳) — فایل کوچک‌تری بفرستید", code)
            } else {
                Api.Result.Err(obj.optString("message").ifBlank { "آپلود فایل ناموفق بود" }, code)
            }
        }
    } catch (e: Exception) {
        // Cancellation is rethrown rather than reported as a failed upload.
        if (e is CancellationException) throw e
        Log.w("TradeHub", "آپلود فایل ناموفق بود", e)
        Api.Result.Err("آپلود فایل ناموفق بود")
    }
}
