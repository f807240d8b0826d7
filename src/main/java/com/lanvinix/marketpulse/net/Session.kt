/*
 * Keeps the login token, user details and display preferences in one private SharedPreferences
 * file, reached through the application context so any Context works. captureCookies takes the
 * auth token from Set-Cookie headers, cookieHeader turns it back into a request header, and
 * isLoggedIn only checks that a non-blank token is stored. Readers fall back to defaults for
 * missing, blank or out-of-range entries, and setters write asynchronously with apply. clear wipes
 * the account but writes back the notification, theme, language, text-scale and update-mute
 * settings. The feed snapshot lives in ChanCache and clear leaves it alone.
 */
package com.lanvinix.marketpulse.net

import android.content.Context
import com.lanvinix.marketpulse.v6.cache.ChanCache
import java.net.HttpURLConnection

object Session {
    /**
     * Every key below shares this file and clear wipes all of it, so a setting that must survive
     * logout also has to be written back in clear.
     */
    private const val PREFS = "nabze_session"
    private const val KEY_COOKIE = "auth_token"
    private const val KEY_NAME = "user_name"
    private const val KEY_PHONE = "user_phone"
    private const val KEY_AVATAR = "user_avatar"
    private const val KEY_ACCOUNT_CACHE = "v6_account_cache"
    private const val KEY_SNAPSHOT = "feed_snapshot"
    private const val KEY_NOTIFY = "notifications_on"
    private const val KEY_AUTOPLAY = "autoplay_voices"
    private const val KEY_NOTIFY_REPAIR = "notify_repaired_v48"
    private const val KEY_THEME_DARK = "theme_dark" // compat قدیمی
    private const val KEY_ACCENT = "accent_argb"
    private const val KEY_LANG = "ui_lang"
    private const val KEY_THEME_MODE = "ui_theme_mode"
    private const val KEY_TEXT_SCALE = "ui_text_scale"
    private const val KEY_MUTED_CHANNELS = "muted_channels"
    private const val KEY_MY_BASKETS_ONLY = "signals_my_baskets_only"
    private const val KEY_PRICE_BASIS = "price_basis"
    private const val KEY_UPDATE_MUTED = "update_muted_version"
    private const val KEY_UPDATE_MUTED_AT = "update_muted_at"

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * A blank stored value counts as no token, so isLoggedIn is false and cookieHeader is null.
     */
    fun token(context: Context): String? =
        prefs(context).getString(KEY_COOKIE, null)?.takeIf { it.isNotBlank() }

    fun isLoggedIn(context: Context): Boolean = token(context) != null

    /**
     * Builds the Cookie value: token abc gives auth-token=abc.
     */
    fun cookieHeader(context: Context): String? =
        token(context)?.let { "auth-token=$it" }

    /**
     * A null name or phone is stored as an empty string, which userName and userPhone read back as
     * null.
     */
    fun saveUser(context: Context, name: String?, phone: String?) {
        prefs(context).edit()
            .putString(KEY_NAME, name.orEmpty())
            .putString(KEY_PHONE, phone.orEmpty())
            .apply()
    }

    fun userName(context: Context): String? =
        prefs(context).getString(KEY_NAME, null)?.takeIf { it.isNotBlank() }

    fun userPhone(context: Context): String? =
        prefs(context).getString(KEY_PHONE, null)?.takeIf { it.isNotBlank() }

    fun userAvatar(context: Context): String? =
        prefs(context).getString(KEY_AVATAR, null)?.takeIf { it.isNotBlank() && it != "null" }

    fun saveAvatar(context: Context, path: String?) {
        prefs(context).edit().putString(KEY_AVATAR, path.orEmpty()).apply()
    }

    fun accountCache(context: Context): String? =
        prefs(context).getString(KEY_ACCOUNT_CACHE, null)?.takeIf { it.isNotBlank() }

    fun saveAccountCache(context: Context, json: String?) {
        // Null or blank input deletes the cached JSON rather than storing it, so accountCache
        // reads null either way.
        if (json.isNullOrBlank()) prefs(context).edit().remove(KEY_ACCOUNT_CACHE).apply()
        else prefs(context).edit().putString(KEY_ACCOUNT_CACHE, json).apply()
    }

    // --- اعلان‌های نوار + پخش خودکارِ وویس ---
    fun notificationsEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_NOTIFY, true)

    fun setNotificationsEnabled(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean(KEY_NOTIFY, on).apply()
    }

    /**
     * Reads false until setNotifyRepairDone runs. No call sets it back to false, and clear carries
     * it over.
     */
    fun notifyRepairDone(context: Context): Boolean =
        prefs(context).getBoolean(KEY_NOTIFY_REPAIR, false)

    fun setNotifyRepairDone(context: Context) {
        prefs(context).edit().putBoolean(KEY_NOTIFY_REPAIR, true).apply()
    }

    fun autoPlayVoices(context: Context): Boolean =
        prefs(context).getBoolean(KEY_AUTOPLAY, false)

    fun setAutoPlayVoices(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean(KEY_AUTOPLAY, on).apply()
    }

    /** سازگاری: شب = true. */
    fun themeDark(context: Context): Boolean =
        prefs(context).getBoolean(KEY_THEME_DARK, false)

    fun setThemeDark(context: Context, dark: Boolean) {
        prefs(context).edit().putBoolean(KEY_THEME_DARK, dark).apply()
    }

    /** رنگ تأکید انتخاب‌شده؛ null = انتخاب نشده. */
    fun accentArgb(context: Context): Int? {
        val p = prefs(context)
        // contains tells a never-chosen accent apart from a stored 0. runCatching yields null if
        // the key holds another type, which makes getInt throw.
        return if (p.contains(KEY_ACCENT)) runCatching { p.getInt(KEY_ACCENT, 0) }.getOrNull() else null
    }

    fun setAccentArgb(context: Context, argb: Int) {
        prefs(context).edit().putInt(KEY_ACCENT, argb).apply()
    }

    fun lang(context: Context): String =
        if (prefs(context).getString(KEY_LANG, "fa") == "en") "en" else "fa"

    fun setLang(context: Context, lang: String) {
        prefs(context).edit().putString(KEY_LANG, if (lang == "en") "en" else "fa").apply()
    }

    /** "day" | "night" | "auto" */
    fun themeMode(context: Context): String {
        val v = prefs(context).getString(KEY_THEME_MODE, null)
        // A missing or unknown mode falls back to the themeDark boolean: true gives night, false
        // gives day.
        if (v != null && (v == "day" || v == "night" || v == "auto")) return v
        return if (themeDark(context)) "night" else "day"
    }

    fun setThemeMode(context: Context, mode: String) {
        // Any value other than night or auto is stored as day.
        val m = if (mode == "night" || mode == "auto") mode else "day"
        prefs(context).edit().putString(KEY_THEME_MODE, m).apply()
    }

    fun textScale(context: Context): Float {
        // runCatching covers a key of another type. Non-finite or out-of-range values read as 1,
        // so 1.5 or NaN gives 1.
        val f = runCatching { prefs(context).getFloat(KEY_TEXT_SCALE, 1f) }.getOrDefault(1f)
        return if (f.isFinite() && f in 0.85f..1.30f) f else 1f
    }

    fun setTextScale(context: Context, scale: Float) {
        // Clamped on write so textScale accepts it: 2.0 is saved as 1.30 and 0.5 as 0.85.
        prefs(context).edit().putFloat(KEY_TEXT_SCALE, scale.coerceIn(0.85f, 1.30f)).apply()
    }

    fun mutedChannels(context: Context): Set<String> =
        runCatching { prefs(context).getStringSet(KEY_MUTED_CHANNELS, emptySet())?.toSet() ?: emptySet() }
            .getOrDefault(emptySet())

    fun setMutedChannels(context: Context, ids: Set<String>) {
        prefs(context).edit().putStringSet(KEY_MUTED_CHANNELS, HashSet(ids)).apply()
    }

    /** فقط سبدهای مورد علاقهٔ من — پیش‌فرض روشن. */
    fun signalsMyBasketsOnly(context: Context): Boolean =
        prefs(context).getBoolean(KEY_MY_BASKETS_ONLY, true)

    fun setSignalsMyBasketsOnly(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean(KEY_MY_BASKETS_ONLY, on).apply()
    }

    /** basis قطعیِ پروفایل — `close` یا `final`؛ null = تنظیم نشده. */
    fun priceBasis(context: Context): String? =
        prefs(context).getString(KEY_PRICE_BASIS, null)?.takeIf { it == "close" || it == "final" }

    /**
     * Values other than close or final are ignored, and the previous basis stays.
     */
    fun setPriceBasis(context: Context, wire: String) {
        if (wire != "close" && wire != "final") return
        prefs(context).edit().putString(KEY_PRICE_BASIS, wire).apply()
    }

    /** «بعداً» زدهشده برای همین versionName و هنوز زنده (کمتر از ۲۴ ساعت)؟ */
    fun updateNoticeMuted(context: Context, versionName: String): Boolean {
        val p = prefs(context)
        // The mute covers only the exact versionName stored, so a different version shows the
        // notice again.
        if (p.getString(KEY_UPDATE_MUTED, null) != versionName) return false
        val at = p.getLong(KEY_UPDATE_MUTED_AT, 0L)
        // A missing timestamp of 0 means not muted. Muted at T, the notice is still muted at T+23h
        // but not at T+24h, because the check is strictly less than.
        return at > 0 && System.currentTimeMillis() - at < UPDATE_MUTE_MS
    }

    /** «بعداً» زدن برای همین نسخه — تا ۲۴ ساعت ساکت می‌مونه. */
    fun muteUpdateNotice(context: Context, versionName: String) {
        prefs(context).edit()
            .putString(KEY_UPDATE_MUTED, versionName)
            .putLong(KEY_UPDATE_MUTED_AT, System.currentTimeMillis())
            .apply()
    }

    /** snapshot قبلاً نگه‌داشته شده (حتی اگر خالی باشد)؟ */
    fun hasFeedSnapshot(context: Context): Boolean = ChanCache.feedSigs(context) != null

    /**
     * ChanCache returns null when nothing was ever saved, and that reads as empty here; use
     * hasFeedSnapshot to tell never-saved from saved-empty.
     */
    fun feedSnapshot(context: Context): Set<String> =
        ChanCache.feedSigs(context) ?: emptySet()

    fun saveFeedSnapshot(context: Context, signatures: Set<String>) =
        ChanCache.saveFeedSigs(context, HashSet(signatures))

    fun clear(context: Context) {
        // snapshot فید اینجا پاک نمی‌شود؛ تنظیمات اعلان و نمایش حفظ می‌شوند
        val notify = notificationsEnabled(context)
        val auto = autoPlayVoices(context)
        val nr = notifyRepairDone(context)
        val td = themeDark(context)
        val accent = accentArgb(context)
        val lang = lang(context)
        // This is a raw read rather than themeMode, so an unset mode stays unset after clear and
        // keeps falling back to themeDark.
        val themeMode = prefs(context).getString(KEY_THEME_MODE, null)
        val scale = textScale(context)
        // muted may be null; putString with null removes the key, so an absent mute stays absent.
        val muted = prefs(context).getString(KEY_UPDATE_MUTED, null)
        val mutedAt = prefs(context).getLong(KEY_UPDATE_MUTED_AT, 0L)
        // The editor applies clear before the puts on commit, so the kept values survive. The
        // token, user fields, account cache, muted channels, basket filter and price basis are
        // dropped.
        val editor = prefs(context).edit()
            .clear()
            .putBoolean(KEY_NOTIFY, notify)
            .putBoolean(KEY_AUTOPLAY, auto)
            .putBoolean(KEY_NOTIFY_REPAIR, nr)
            .putBoolean(KEY_THEME_DARK, td)
            .putString(KEY_UPDATE_MUTED, muted)   // «بعداً» زده موندن با خروج از حساب پاک نشه
            .putLong(KEY_UPDATE_MUTED_AT, mutedAt)
        // The accent is written back only if one was set, so a never-chosen accent still reads
        // null.
        accent?.let { editor.putInt(KEY_ACCENT, it) }
        editor.putString(KEY_LANG, lang)
        themeMode?.let { editor.putString(KEY_THEME_MODE, it) }
        editor.putFloat(KEY_TEXT_SCALE, scale)
        editor.apply()
    }

    fun captureCookies(context: Context, conn: HttpURLConnection) {
        // Returns without change when there are no headers or no Set-Cookie entry. The header name
        // is matched ignoring case.
        val headers = conn.headerFields ?: return
        val setCookies = headers.entries
            .firstOrNull { it.key?.equals("Set-Cookie", ignoreCase = true) == true }
            ?.value ?: return
        for (raw in setCookies) {
            // Keeps only the name=value part before any attributes: auth-token=abc; Path=/ gives
            // name auth-token and value abc.
            val pair = raw.substringBefore(';').trim()
            val name = pair.substringBefore('=').trim()
            if (name.equals("auth-token", ignoreCase = true)) {
                val value = pair.substringAfter('=', "").trim()
                // An empty value or deleted removes the stored token. When there are several
                // auth-token cookies, the last one processed wins.
                if (value.isNotBlank() && value != "deleted") {
                    prefs(context).edit().putString(KEY_COOKIE, value).apply()
                } else {
                    prefs(context).edit().remove(KEY_COOKIE).apply()
                }
            }
        }
    }

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
     */
    private const val UPDATE_MUTE_MS = 24L * 60 * 60 * 1000
}
