package com.lanvinix.marketpulse.net

import org.json.JSONObject

object Api {

    /** باسکت سبد تنظیم‌شدهٔ اکانت */
    data class BasketPrefs(val baskets: List<BasketPref>, val configured: Boolean, val note: String)

    /** نتیجهٔ ثبت ارسال دستی */
    data class BatchSendResult(val queued: Int, val code: String, val message: String)

    /** وضعیت دسته پیامک */
    data class BatchStatus(
        val pending: Int, val buy: Int, val sell: Int, val content: Int, val recipients: Int,
        val smsEnabled: Boolean, val patternSet: Boolean,
        val blockedMessage: String?,
        // کلید یکتای رویداد؛ مقدار خالی یا "null" به null تبدیل می‌شود.
        val eventKey: String? = null,
    ) {
        val blocked get() = !smsEnabled || !patternSet   // با پیامک غیرفعال یا الگوی تنظیم‌نشده ارسال مسدود است
        companion object {
            /**
             * Both flags are true so that blocked stays false for the empty default.
             */
            val Empty = BatchStatus(0, 0, 0, 0, 0,
                smsEnabled = true, patternSet = true, blockedMessage = null)
            /**
             * A missing smsEnabled or patternSet flag counts as true and does not block sending. A
             * missing pending or recipients object yields zero counts.
             */
            fun parse(root: JSONObject): BatchStatus {
                // Without a data object this returns Empty, so the caller sees zero counts and an
                // unblocked state rather than an error.
                val d = root.optJSONObject("data") ?: return Empty
                val p = d.optJSONObject("pending")
                val r = d.optJSONObject("recipients")
                // The sell count adds sell and sellPartial, so {"sell":2,"sellPartial":1} gives
                // sell = 3.
                return BatchStatus(
                    pending = p?.optInt("total", 0) ?: 0,
                    buy = p?.optInt("buy", 0) ?: 0,
                    sell = (p?.optInt("sell", 0) ?: 0) + (p?.optInt("sellPartial", 0) ?: 0),
                    content = p?.optInt("content", 0) ?: 0,
                    recipients = r?.optInt("total", 0) ?: 0,
                    smsEnabled = d.optBoolean("smsEnabled", true),
                    patternSet = d.optBoolean("patternSet", true),
                    blockedMessage = d.optJSONObject("blocked")?.optString("message")?.takeIf { it.isNotBlank() },
                    eventKey = d.optString("eventKey").takeIf { it.isNotBlank() && it != "null" },
                )
            }
        }
    }

    // ─── پروفایل ─────────────────────────────────────────────────────────────

    data class ProfileInfo(val name: String?, val phone: String?, val avatar: String?)

    // ─── تیکت ────────────────────────────────────────────────────────────────

    data class NewTicket(val id: String, val firstMessageId: String?)

    /** فایل بارگذاری‌شده در سرور */
    data class DocUpload(val path: String, val name: String, val size: Long)

    data class SymbolHit(val name: String, val fullName: String)

    sealed class Result<out T> {
        data class Ok<T>(val data: T) : Result<T>()
        /**
         * The default status of 0 matches neither 401 nor 403, so both checks are false.
         */
        data class Err(val message: String, val status: Int = 0) : Result<Nothing>() {
            val needsLogin get() = status == 401
            val needsSubscription get() = status == 403
        }
    }

}
