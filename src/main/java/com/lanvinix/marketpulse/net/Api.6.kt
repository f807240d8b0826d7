package com.lanvinix.marketpulse.net

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object Api {

    // ---- اعلان‌ها ----

    /** آخرین پیام عمومی فعال. */
    suspend fun announcement(context: Context): Result<PopupPayload?> {
        // The installed app's version code rides in the query.
        val path = "/api/app/announcement?e=1&c=${AppVersionGate.myCode(context)}"
        return when (val r = request(context, "GET", path, authenticated = true)) {
            is Result.Ok -> Result.Ok(PopupPayload.parse(r.data as JSONObject))
            is Result.Err -> r
        }
    }

    /** پیام با شناسهٔ داده‌شده را می‌بندد. */
    suspend fun dismissAnnouncement(context: Context, id: String): Result<Unit> {
        val body = JSONObject().put("id", id)
        return when (val r = request(context, "POST", "/api/app/announcement/dismiss", body, authenticated = true)) {
            is Result.Ok -> Result.Ok(Unit)
            is Result.Err -> r
        }
    }

    /** تأیید دریافت پیام‌ها تا upTo. */
    suspend fun ackCatchup(context: Context, upTo: String): Result<Unit> {
        val body = JSONObject().put("upTo", upTo)
        return when (val r = request(context, "POST", "/api/app/catchup/ack", body, authenticated = true)) {
            is Result.Ok -> Result.Ok(Unit)
            is Result.Err -> r
        }
    }

    // ---- پرداخت / اشتراک ----

    /** فهرست پلن‌های خرید. */
    suspend fun purchasePlans(context: Context): Result<PurchaseOptions> =
        when (val r = request(context, "GET", "/api/account/plans", authenticated = true)) {
            is Result.Ok -> Result.Ok(PurchaseOptions.parse(r.data as JSONObject))
            is Result.Err -> r
        }

    /** درخواست پرداخت؛ با withTerms شرایط هم پذیرفته می‌شود. فقط URL درگاه را برمی‌گرداند. */
    suspend fun startPurchase(
        context: Context,
        planId: String,
        termsVersion: String,
        termsItemCount: Int,
        ticks: JSONArray? = null,
        elapsedMs: Long = 0L,
        appVersion: String = "",
        withTerms: Boolean = true,
    ): Result<String> {
        // Without withTerms only planId, platform and a non-blank appVersion are sent, so
        // termsVersion and termsItemCount are ignored.
        val body = JSONObject().put("planId", planId).apply {
            if (withTerms) {
                put("termsAccepted", true)
                put("termsVersion", termsVersion)
                put("termsItemCount", termsItemCount)
            }
        }.put("platform", "android")
        // Terms ticks and elapsed time go only with an acceptance. An empty ticks array and a zero
        // or negative elapsedMs are left out rather than sent.
        if (withTerms && ticks != null && ticks.length() > 0) body.put("termsTicks", ticks)
        if (withTerms && elapsedMs > 0) body.put("termsElapsedMs", elapsedMs)
        if (appVersion.isNotBlank()) body.put("appVersion", appVersion)
        return when (val r = request(context, "POST", "/api/payment/request", body)) {
            is Result.Ok -> {
                val url = (r.data as JSONObject).optJSONObject("data")?.optString("url").orEmpty()
                // Only a URL starting with "http" counts as success. A missing "data" object or
                // "url" yields an empty string, so an otherwise successful response becomes an
                // error.
                if (url.startsWith("http")) Result.Ok(url)
                else Result.Err("آدرس درگاه پرداخت دریافت نشد")
            }
            is Result.Err -> r
        }
    }

    // ---- پذیرش شرایط استفاده از خدمات ----

    internal fun parseTermsStatus(o: JSONObject): TermsStatus {
        // A missing "data" object reads as not accepted and not outdated. An acceptedAt that is
        // blank, or the text "null", becomes a Kotlin null.
        val data = o.optJSONObject("data")
        return TermsStatus(
            data?.optBoolean("accepted") == true,
            data?.optString("acceptedAt")?.takeIf { it.isNotBlank() && it != "null" },
            data?.optBoolean("outdated") == true,
        )
    }

    suspend fun getTermsStatus(context: Context): Result<TermsStatus> =
        when (val r = request(context, "GET", "/api/app/terms")) {
            is Result.Ok -> Result.Ok(parseTermsStatus(r.data as JSONObject))
            is Result.Err -> r
        }

    suspend fun acceptTerms(
        context: Context,
        code: String = "",
        ticks: JSONArray? = null,
        elapsedMs: Long = 0L,
        appVersion: String = "",
    ): Result<TermsStatus> {
        // This body always claims acceptance. Blank code or appVersion, empty ticks and
        // non-positive elapsedMs are omitted.
        val body = JSONObject().put("accepted", true).put("platform", "android")
        if (code.isNotBlank()) body.put("code", code)
        if (ticks != null && ticks.length() > 0) body.put("ticks", ticks)
        if (elapsedMs > 0) body.put("elapsedMs", elapsedMs)
        if (appVersion.isNotBlank()) body.put("appVersion", appVersion)
        return when (val r = request(context, "POST", "/api/app/terms", body)) {
            is Result.Ok -> Result.Ok(parseTermsStatus(r.data as JSONObject))
            is Result.Err -> r
        }
    }

    suspend fun requestTermsOtp(context: Context): Result<Unit> =
        when (val r = request(context, "POST", "/api/app/terms/otp/request", JSONObject())) {
            is Result.Ok -> Result.Ok(Unit)
            is Result.Err -> r
        }

}
