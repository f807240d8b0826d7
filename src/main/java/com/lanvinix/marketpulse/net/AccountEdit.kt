/*
 * Wraps the account endpoints: each suspend function builds a JSON body, sends it through
 * Api.request with the caller's Context, and uses mapOk to turn a successful reply into a typed
 * value while errors pass through unchanged. Replies are read with str, so missing, blank and
 * literal "null" values all become null before any default applies. Phone and email changes take
 * two calls: a request call returns how long the sent code stays valid, and a confirm call with
 * that code returns the new value. The validators match only normalized forms, so each normalize
 * helper runs before its check.
 */
package com.lanvinix.marketpulse.net

import android.content.Context
import com.lanvinix.marketpulse.util.Jalali
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

/**
 * Holds no state; every network call goes through Api.request with the Context the caller passes
 * in.
 */
object AccountEdit {

    // ─── DTOs ───
    data class Profile(
        val name: String?,
        val phone: String?,
        val email: String?,
        val phoneVerified: Boolean,
        val avatar: String?,
        val birthDate: String?,
        /** Server-awarded badges. null = server didn't send the field —
         *  distinct from an empty list. */
        val badges: List<Badge>? = null,
    )

    /** A server-awarded badge, parsed from the profile's `badges` array. */
    data class Badge(
        val kind: String,
        val awardedAt: Long?,      // epoch ms
        val titleFa: String? = null,
        val titleEn: String? = null,
        val bodyFa: String? = null,
        val bodyEn: String? = null,
        val iconUrl: String? = null,
        val color: String? = null,
        val sortOrder: Int? = null,
    )

    const val BADGE_VIP_LOYAL = "vip_loyal"

    /**
     * raw keeps the parsed source object, so keys beyond the four typed fields can still be read.
     */
    data class Extended(val gender: String, val country: String, val language: String, val bio: String, val raw: JSONObject)

    // Defaults used when the server hasn't sent a value. Gender has no
    // default and stays blank.
    const val DEFAULT_COUNTRY = "ایران"
    const val DEFAULT_LANGUAGE = "فارسی"

    private val DATE_RE = Regex("\\d{4}-\\d{2}-\\d{2}")

    /**
     * phone falls back to the submitted number when the reply has no data.phone; EmailChanged does
     * the same with email.
     */
    data class PhoneChanged(val message: String, val phone: String)
    /**
     * ttlSeconds is always positive: a missing, zero or negative expiresInSeconds becomes 300 in
     * both request calls.
     */
    data class EmailCodeSent(val ttlSeconds: Int, val phoneMasked: String?)
    data class EmailChanged(val message: String, val email: String)

    /**
     * f runs only for Ok; an Err is returned as is, so parsing never sees a failed reply.
     */
    private inline fun <T> Api.Result<JSONObject>.mapOk(f: (JSONObject) -> T): Api.Result<T> = when (this) {
        is Api.Result.Ok -> Api.Result.Ok(f(data))
        is Api.Result.Err -> this
    }

    // Trimmed string value, or null when absent, JSON null, blank or the literal "null".
    private fun str(o: JSONObject, key: String): String? {
        // Example: " Bob " gives "Bob", while "", "   " and "null" all give null.
        if (o.has(key) && !o.isNull(key)) {
            val s = o.optString(key).trim()
            if (s.isNotEmpty() && s != "null") return s
        }
        return null
    }

    // ─── profile ───
    /** GET /api/account/profile. */
    suspend fun profile(context: Context): Api.Result<Profile> =
        Api.request(context, "GET", "/api/account/profile").mapOk { d ->
            parseProfile(d.optJSONObject("data"))
        }

    /**
     * A null data object is parsed as empty, so fields fall back to null or false instead of
     * throwing.
     */
    private fun parseProfile(p: JSONObject?): Profile {
        val o = p ?: JSONObject()
        return Profile(
            name = str(o, "name"),
            phone = str(o, "phone"),
            email = str(o, "email"),
            phoneVerified = o.optBoolean("phoneVerified", false),
            avatar = str(o, "avatar"),
            birthDate = dateOfIso(str(o, "birthDate")),
            badges = parseBadges(o),
        )
    }

    // null when the field is absent, distinct from an empty list.
    private fun parseBadges(d: JSONObject): List<Badge>? {
        if (!d.has("badges") || d.isNull("badges")) return null
        // A badges value that is present but not an array also yields null here.
        val arr = d.optJSONArray("badges") ?: return null
        val out = mutableListOf<Badge>()
        for (i in 0 until arr.length()) {
            // Entries that are not objects or lack a kind are skipped, so the list can be shorter
            // than the array.
            val b = arr.optJSONObject(i) ?: continue
            val kind = str(b, "kind") ?: continue
            // sortOrder stays null when missing; optInt alone would report 0.
            out.add(Badge(
                kind = kind,
                awardedAt = Jalali.epochOfIso(str(b, "awardedAt")),
                titleFa = str(b, "titleFa"), titleEn = str(b, "titleEn"),
                bodyFa = str(b, "bodyFa"), bodyEn = str(b, "bodyEn"),
                iconUrl = str(b, "iconUrl"), color = str(b, "color"),
                sortOrder = if (b.has("sortOrder") && !b.isNull("sortOrder")) b.optInt("sortOrder") else null,
            ))
        }
        return out
    }

    // yyyy-MM-dd in Tehran time (GMT+03:30); falls back to the first 10 chars when they already look like a date.
    private fun dateOfIso(iso: String?): String? {
        if (iso.isNullOrBlank()) return null
        val ms = Jalali.epochOfIso(iso)
        // When Jalali.epochOfIso yields a timestamp, the day is taken in fixed GMT+03:30, so 20:45
        // UTC on 1990-05-20 becomes "1990-05-21".
        if (ms != null) {
            val cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+03:30"), Locale.US)
            cal.timeInMillis = ms
            return String.format(
                Locale.US, "%04d-%02d-%02d",
                cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH),
            )
        }
        // Otherwise only a leading yyyy-MM-dd is kept: "2001-02-03xyz" gives "2001-02-03", while
        // "03/02/2001" gives null.
        val s = iso.take(10)
        return if (DATE_RE.matches(s)) s else null
    }

    /** PUT /api/account/profile — body {name?, birthDate?}; birthDate is null when cleared. */
    suspend fun saveProfile(context: Context, name: String?, birthDate: String?, clearBirthDate: Boolean): Api.Result<Profile> {
        // birthDate ends up omitted when null and not cleared, as explicit JSON null when
        // clearBirthDate is set (overriding any birthDate passed), or as the given string; name is
        // sent only when non-null.
        val body = JSONObject()
        name?.let { body.put("name", it) }
        if (clearBirthDate) body.put("birthDate", JSONObject.NULL)
        else birthDate?.let { body.put("birthDate", it) }
        return Api.request(context, "PUT", "/api/account/profile", body).mapOk { d ->
            parseProfile(d.optJSONObject("data"))
        }
    }

    // ─── extended (user-data) ───
    /** GET /api/user-data?key=profile_extended. */
    suspend fun extended(context: Context): Api.Result<Extended> =
        Api.request(context, "GET", "/api/user-data?key=profile_extended").mapOk { d ->
            d.optJSONObject("data").let { v ->
                val o = v ?: JSONObject()
                // Gender defaults to blank, country and language to the constants, and bio keeps
                // its untrimmed text, unlike the fields read through str.
                Extended(
                    gender = str(o, "gender") ?: "",
                    country = str(o, "country") ?: DEFAULT_COUNTRY,
                    language = str(o, "language") ?: DEFAULT_LANGUAGE,
                    bio = if (o.has("bio") && !o.isNull("bio")) o.optString("bio") else "",
                    raw = o,
                )
            }
        }

    /** PUT /api/user-data — stores the profile_extended value. */
    suspend fun saveExtended(context: Context, value: JSONObject): Api.Result<Extended> =
        Api.request(context, "PUT", "/api/user-data", JSONObject().put("key", "profile_extended").put("value", value)).mapOk {
            // The result is built from the value that was sent, not from the reply body, so it
            // mirrors the local edit once the request succeeds.
            parseExtended(value)
        }

    private fun parseExtended(v: JSONObject?): Extended {
        val o = v ?: JSONObject()
        return Extended(
            gender = str(o, "gender") ?: "",
            country = str(o, "country") ?: DEFAULT_COUNTRY,
            language = str(o, "language") ?: DEFAULT_LANGUAGE,
            bio = if (o.has("bio") && !o.isNull("bio")) o.optString("bio") else "",
            raw = o,
        )
    }

    // ─── phone change ───
    /** POST /api/account/phone/change/request — {phone} → {expiresInSeconds}. */
    suspend fun requestPhoneChange(context: Context, phone: String): Api.Result<Int> =
        Api.request(context, "POST", "/api/account/phone/change/request", JSONObject().put("phone", phone)).mapOk { d ->
            d.optInt("expiresInSeconds", 300).let { if (it > 0) it else 300 }
        }

    /** POST /api/account/phone/change/confirm — {phone, code} → {message, data:{phone}}. */
    suspend fun confirmPhoneChange(context: Context, phone: String, code: String): Api.Result<PhoneChanged> =
        Api.request(context, "POST", "/api/account/phone/change/confirm", JSONObject().put("phone", phone).put("code", code)).mapOk { d ->
            PhoneChanged(message = str(d, "message") ?: "",
                phone = str(d.optJSONObject("data") ?: JSONObject(), "phone") ?: phone)
        }

    // ─── email change ───
    /** POST /api/account/email/change/request — {email} → {expiresInSeconds, phoneMasked}. */
    suspend fun requestEmailChange(context: Context, email: String): Api.Result<EmailCodeSent> =
        Api.request(context, "POST", "/api/account/email/change/request", JSONObject().put("email", email)).mapOk { d ->
            EmailCodeSent(
                ttlSeconds = d.optInt("expiresInSeconds", 300).let { if (it > 0) it else 300 },
                phoneMasked = str(d, "phoneMasked"),
            )
        }

    /** POST /api/account/email/change/confirm — {email, code} → {message, data:{email}}. */
    suspend fun confirmEmailChange(context: Context, email: String, code: String): Api.Result<EmailChanged> =
        Api.request(context, "POST", "/api/account/email/change/confirm", JSONObject().put("email", email).put("code", code)).mapOk { d ->
            EmailChanged(
                message = str(d, "message") ?: "",
                email = str(d.optJSONObject("data") ?: JSONObject(), "email") ?: email,
            )
        }

    // ─── validation helpers ───
    fun normalizeEmail(raw: String): String = raw.trim().lowercase(Locale.ROOT)

    fun isValidEmail(e: String): Boolean {
        if (e.length < 6 || e.length >= 255) return false
        return e.matches(Regex("^[a-z0-9._%+-]+@[a-z0-9-]+(\\.[a-z0-9-]+)*\\.[a-z]{2,}$")) &&
            !e.endsWith("@phone.appmail.example")
    }

    fun normalizeMobile(raw: String): String {
        var t = raw.trim()
        // Persian/Arabic digits -> ASCII
        val sb = StringBuilder()
        // Each Persian (U+06F0–U+06F9) or Arabic-Indic (U+0660–U+0669) digit becomes its ASCII
        // digit by offset, so U+06F5 becomes '5'.
        for (c in t) {
            when (c.code) {
                in 0x06F0..0x06F9 -> sb.append('0' + (c.code - 0x06F0))
                in 0x0660..0x0669 -> sb.append('0' + (c.code - 0x0660))
                // Zero-width non-joiners, spaces, non-breaking spaces, dashes and parentheses are
                // dropped; any other character is kept, so stray letters still fail isValidMobile.
                0x200C, ' '.code, '-'.code, '('.code, ')'.code, '\u00A0'.code -> {}
                else -> sb.append(c)
            }
        }
        t = sb.toString()
        // Trace: "+98 912-345-6789" strips to "+989123456789" and becomes "09123456789";
        // "989123456789" and "9123456789" reach the same result.
        return when {
            t.startsWith("+98") -> "0" + t.drop(3)
            t.startsWith("0098") -> "0" + t.drop(4)
            // The length check limits this to a full 12-digit number, so a shorter string such as
            // "98123" passes through unchanged.
            t.startsWith("98") && t.length == 12 -> "0" + t.drop(2)
            t.matches(Regex("^9\\d{9}$")) -> "0$t"
            else -> t
        }
    }

    /**
     * Accepts exactly 11 digits starting with 09, the form normalizeMobile produces.
     */
    fun isValidMobile(normalized: String): Boolean = normalized.matches(Regex("^09\\d{9}$"))
}
