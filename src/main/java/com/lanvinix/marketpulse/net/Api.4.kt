package com.lanvinix.marketpulse.net

import android.content.Context
import kotlin.ranges.coerceAtLeast
import org.json.JSONArray
import org.json.JSONObject

object Api {
    /**
     * Custom-range portfolio value history. The window echoed by the server
     * must match the requested days and trading mode; otherwise the range is
     * reported as not yet enabled on the server.
     */
    suspend fun customValueHistory(
        context: Context,
        range: CustomRange,
        basket: String,
    ): Result<ValueHistory> {
        val q =
            "range=custom&days=${range.days}&mode=${range.wireMode}&basket=$basket"
        // The key holds every query value, so ranges differing only in days, mode or basket never
        // share a cached response.
        val cacheKey = "pv-history:custom:${range.days}:${range.wireMode}:$basket"
        return when (val result = cachedGet(context, cacheKey, "/api/portfolio/value-history?$q")) {
            is Result.Ok -> {
                val parsed = ValueHistory.parse(result.data)
                val window = parsed?.window
                when {
                    parsed == null ->
                        Result.Err("تاریخچه ارزش پورتفو در دسترس نیست")
                    // A missing echoed window counts as a mismatch too. Code -2 sets this case
                    // apart from the parse failure above, which carries no code.
                    window == null || window.days != range.days || window.trading != range.trading ->
                        Result.Err("این بازه هنوز روی سرور فعال نشده است", -2)
                    else -> Result.Ok(parsed)
                }
            }
            is Result.Err -> result
        }
    }

    // --- App settings ---

    suspend fun capital(context: Context): Result<Long?> =
        when (val r = request(context, "GET", "/api/app/capital", auth = true)) {
            is Result.Ok -> {
                // An explicit JSON null stays null instead of optLong's 0 default, so "unset"
                // reads differently from a capital of zero.
                val cap = r.data.optJSONObject("data")
                    ?.takeUnless { it.isNull("capital") }?.optLong("capital")
                Result.Ok(cap)
            }
            is Result.Err -> r
        }

    suspend fun saveCapital(context: Context, value: Long): Result<Long> {
        val body = JSONObject().put("capital", value)
        return when (val r = request(context, "PUT", "/api/app/capital", body, auth = true)) {
            is Result.Ok -> {
                // When the response omits capital or sends it as null, the value just sent is
                // reported back.
                val cap = r.data.optJSONObject("data")
                    ?.takeUnless { it.isNull("capital") }?.optLong("capital") ?: value
                Result.Ok(cap)
            }
            is Result.Err -> r
        }
    }

    /**
     * Basket selection as returned by the server. Rows with a blank or "null"
     * basket are skipped, capital is never negative and a "null" note reads
     * as empty.
     */
    internal fun parseBasketPrefs(root: JSONObject): BasketPrefs {
        val data = root.optJSONObject("data")
        val arr = data?.optJSONArray("baskets") ?: JSONArray()
        // Entries that are not JSON objects are dropped rather than failing the whole list.
        val items = (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            val wire = o.optString("basket").uppercase()
            if (wire.isBlank() || wire == "null") null
            else BasketPref(
                wire = wire,
                label = o.optString("label"),
                description = o.optString("description"),
                selected = o.optBoolean("selected", true),
                capital = o.optLong("capital").coerceAtLeast(0L),
            )
        }
        return BasketPrefs(
            items = items,
            configured = data?.optBoolean("configured") == true,
            note = data?.optString("note").orEmpty().let { if (it == "null") "" else it },
        )
    }

    suspend fun baskets(context: Context): Result<BasketPrefs> =
        when (val r = request(context, "GET", "/api/app/baskets", auth = true)) {
            is Result.Ok -> Result.Ok(parseBasketPrefs(r.data))
            is Result.Err -> r
        }

    suspend fun saveBaskets(
        context: Context,
        items: List<BasketPref>,
        smsOffCode: String? = null,
    ): Result<BasketPrefs> {
        val arr = JSONArray()
        items.forEach {
            arr.put(
                JSONObject()
                    .put("basket", it.wire)
                    .put("selected", it.selected)
                    .put("capital", it.capital),
            )
        }
        val body = JSONObject().put("baskets", arr)
        // The smsOffCode field is sent only when the caller has a code; an
        // ordinary update omits it.
        if (smsOffCode != null) body.put("smsOffCode", smsOffCode)
        // When an opt-out code is sent the request goes without auth, and the code travels in the
        // body instead; an ordinary save is authenticated.
        return when (val r = request(context, "PUT", "/api/app/baskets", body, auth = smsOffCode == null)) {
            is Result.Ok -> Result.Ok(parseBasketPrefs(r.data))
            is Result.Err -> r
        }
    }

    suspend fun requestBasketSmsOffCode(context: Context, basket: String): Result<Unit> {
        val body = JSONObject().put("basket", basket)
        return when (val r = request(context, "POST", "/api/app/baskets/sms-optout/request", body)) {
            is Result.Ok -> Result.Ok(Unit)
            is Result.Err -> r
        }
    }

    // --- Notify settings ---

    suspend fun requestNotifyOffCode(context: Context, setting: String): Result<Unit> {
        val body = JSONObject().put("setting", setting)
        return when (val r = request(context, "POST", "/api/app/notify-settings/otp/request", body)) {
            is Result.Ok -> Result.Ok(Unit)
            is Result.Err -> r
        }
    }

    suspend fun confirmNotifyOff(context: Context, setting: String, code: String): Result<Unit> {
        val body = JSONObject().put("setting", setting).put("code", code)
        return when (val r = request(context, "POST", "/api/app/notify-settings/otp/confirm", body)) {
            is Result.Ok -> Result.Ok(Unit)
            is Result.Err -> r
        }
    }

    // --- Telegram link ---

    /** Fetches the Telegram link for this account. */
    suspend fun telegramLink(context: Context): Result<TelegramLink> =
        when (val r = request(context, "GET", "/api/app/telegram", auth = true)) {
            is Result.Ok -> Result.Ok(TelegramLink.parse(r.data))
            is Result.Err -> r
        }

}
