/*
 * Holds the signed-in account's profile and extended profile as Compose state, and tags both with
 * the session token that owns them. prime loads them once from the OfflineVault disk cache, moving
 * any older Session cache into the vault. refresh runs network reads on a main-thread coroutine
 * and drops stale results using a generation counter. The apply methods write local edits, cancel
 * reads in flight and persist. Readers see data only while its owner matches the current session
 * token, and clear resets all of it.
 */
package com.lanvinix.marketpulse.v6.profile

import android.content.Context
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.lanvinix.marketpulse.net.Api
import com.lanvinix.marketpulse.net.AccountEdit
import com.lanvinix.marketpulse.net.Session
import com.lanvinix.marketpulse.v6.net.OfflineVault
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * وضعیت پروفایل حساب کاربری: کش دیسک در [prime] پر می‌شود و رید شبکه در [refresh]
 * به [AccountEdit] سپرده می‌شود.
 */
object AccountStore {

    /**
     * A successful profile read younger than this many milliseconds makes a non-forced refresh for
     * the same token return without reading.
     */
    private const val FRESH_MS = 60_000L

    // ---- پرایم کش دیسک (یک‌بار برای هر نشست) ---------------------------------

    private var diskTried = false
    /**
     * Ensures only one whenPreloaded callback is registered, however often prime is called while
     * OfflineVault is still preloading.
     */
    private var primeQueued = false
    /**
     * Token and elapsedRealtime of the last successful profile read, used by refresh's freshness
     * check; clear resets them to null and 0.
     */
    internal var okToken: String? = null
    internal var okAt = 0L

    /** توکنی که دادهٔ فعلی به آن تعلق دارد. State, so a page that read [profile] before its
     *  first load recomposes when the load lands. */
    private var owner: String? by mutableStateOf(null)

    /** هش کوتاهِ توکن به‌جای خودِ توکن در کش ذخیره می‌شود. */
    private fun ownerKey(token: String): String {
        // The cache stores a hash prefix rather than the token, so prime can tell whether a cached
        // entry belongs to the current session without keeping the token on disk.
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(token.toByteArray())
        // Keeps 12 digest bytes and formats each as two hex digits, so the key is always 24
        // characters long.
        return digest.take(12).joinToString("") { "%02x".format(it) }
    }

    /**
     * Application context used by fresh() and clear(). prime sets it only when it is unset, while
     * refresh, applyProfile and applyExtended overwrite it.
     */
    private var appCtx: Context? = null

    /** توکن فعلی نشست؛ `null` وقتی نشستی نداریم. */
    private fun tokenOf(ctx: Context?): String? = ctx?.let { Session.token(it) }

    /**
     * Loads cached account data at most once per session. It does nothing if state already exists,
     * there is no token, or the cache belongs to another token.
     */
    fun prime(ctx: Context) {
        val app = ctx.applicationContext
        if (appCtx == null) appCtx = app
        // diskTried stays true after one attempt. Only clear or the preloading branch below resets
        // it.
        if (diskTried) return
        diskTried = true
        // A profile already loaded, for example by a finished refresh, is never overwritten with
        // disk data.
        if (profileState != null) return
        val token = tokenOf(app) ?: return
        // diskTried is reset here so that the deferred prime call is not short-circuited by it.
        if (OfflineVault.preloading) {
            // تا پایان پیش‌بارگذاری OfflineVault صبر می‌کنیم و دوباره پرایم می‌کنیم.
            diskTried = false
            if (!primeQueued) {
                primeQueued = true
                OfflineVault.whenPreloaded {
                    primeQueued = false
                    prime(app)
                }
            }
            return
        }
        // The older Session cache is read only when the vault has no entry, and either way it is
        // then erased.
        var base = OfflineVault.read(app, "account")?.body
        val legacy = if (base == null) Session.accountCache(app) else null
        // کش قدیمی Session پاک می‌شود و در صورت وجود به OfflineVault منتقل می‌شود.
        if (legacy != null || base != null) Session.saveAccountCache(app, null)
        // With neither a vault entry nor a legacy cache there is nothing to load. Otherwise the
        // legacy text becomes the data to parse.
        if (base == null) {
            if (legacy == null) return
            base = legacy
        }
        // Migration is written before parsing, so the legacy text reaches the vault even if its
        // owner hash does not match or it fails to parse.
        if (legacy != null) OfflineVault.put(app, "account", legacy, OfflineVault.owner(app))
        try {
            val o = JSONObject(base)
            // Example: an entry saved under user A's 24-character hash is ignored when user B's
            // token is current.
            if (o.optString("owner") != ownerKey(token)) return
            val p = o.optJSONObject("profile") ?: return
            val e = o.optJSONObject("extended")
            // owner is set along with the state, so fresh() accepts the loaded data.
            owner = token
            profileState = profileOf(p)
            if (e != null) {
                extendedState = extendedOf(e)
                extendedFromDisk = true
            }
        } catch (_: Throwable) { /* کش خوانا نیست */ }
    }

    /**
     * Writes only while owner is still the current session token and a profile exists. Extended
     * data is added only when present.
     */
    private fun persist(app: Context) {
        val token = owner ?: return
        if (tokenOf(app) != token) return
        val p = profileState ?: return
        try {
            val o = JSONObject()
                .put("owner", ownerKey(token))
                .put("profile", jsonOf(p))
            // When extended is omitted, a later prime leaves extendedState and extendedFromDisk
            // unchanged.
            extendedState?.let { o.put("extended", jsonOf(it)) }
            OfflineVault.put(app, "account", o.toString(), OfflineVault.owner(app))
        } catch (_: Throwable) { /* خطای ذخیره نادیده گرفته می‌شود */ }
    }

    /** داده فقط وقتی تازه است که [owner] با توکن جاریِ نشست یکی باشد. */
    private fun fresh(): Boolean {
        // With no owner, or a session that logged out or switched users, both public getters
        // return null.
        val o = owner ?: return false
        return o == tokenOf(appCtx)
    }

    /**
     * Because owner and profileState are Compose state, a composable reading this recomposes when
     * either changes.
     */
    val profile: AccountEdit.Profile?
        get() = if (fresh()) profileState else null
    val extended: AccountEdit.Extended?
        get() = if (fresh()) extendedState else null

    private var profileState: AccountEdit.Profile? by mutableStateOf(null)
    private var extendedState: AccountEdit.Extended? by mutableStateOf(null)

    var loading: Boolean by mutableStateOf(false)
        private set
    var error: String? by mutableStateOf(null)
        private set

    private var job: Job? = null
    /** توکنی که رید جاری برایش اجرا می‌شود. */
    private var jobToken: String? = null
    private val scope: CoroutineScope = MainScope()

    /**
     * True only after prime loaded extended data from disk. Any network or local extended value
     * sets it back to false.
     */
    var extendedFromDisk: Boolean by mutableStateOf(false)
        private set

    /** شمارندهٔ نسل رید؛ نتیجهٔ ریدهای کهنه کنار گذاشته می‌شود. */
    internal var gen = 0
        private set

    /** نوشتن‌های محلی ریدِ در جریان را لغو می‌کنند. */
    private fun dropReadsInFlight() {
        // Raising gen makes the cancelled coroutine skip its writes and its finally block, so
        // loading is cleared here instead.
        val j = job
        if (j != null && j.isActive) { gen++; j.cancel(); job = null; loading = false }
    }

    /**
     * رید شبکه. بی‌[force] با تازگی ۶۰ ثانیه‌ای رد می‌شود. شکست → خطا ثبت می‌شود و
     * دادهٔ قدیمی حفظ می‌شود.
     */
    fun refresh(ctx: Context, force: Boolean = false) {
        val app = ctx.applicationContext
        appCtx = app
        val token = tokenOf(app) ?: return
        val current = job
        // An active read for the same token is reused unless forced. A read for a different token,
        // or any forced call, cancels it.
        if (current != null && current.isActive) {
            if (jobToken == token && !force) return
            current.cancel()
        }
        // Example: with okAt at 100000 and now at 130000, age is 30000, which is under 60000, so
        // the call returns.
        if (!force && okToken == token && okAt > 0L) {
            val age = SystemClock.elapsedRealtime() - okAt
            if (age < FRESH_MS) return
        }
        // reconcile captures this read's generation. Any later refresh, local write or clear
        // raises gen and invalidates it.
        val reconcile = ++gen
        jobToken = token
        loading = true
        job = scope.launch {
        try {
            // Both requests finish before anything is applied, so the two results land in the same
            // pass.
            val r = AccountEdit.profile(app)
            val x = AccountEdit.extended(app)
            // The result is dropped if a newer generation started or the session token changed
            // while the requests ran.
            if (gen != reconcile || tokenOf(app) != token) return@launch
            // When owners switch, the previous user's data is cleared so it cannot mix with the
            // new user's results.
            if (owner != token) {
                profileState = null; extendedState = null; extendedFromDisk = false
            }
            owner = token
            when (r) {
                is Api.Result.Ok -> {
                    // A failed profile read only records error, so the last good profile stays
                    // visible.
                    profileState = keepBadges(r.data); error = null
                    okAt = SystemClock.elapsedRealtime(); okToken = token
                    // Only a non-blank name is saved to Session, and a missing phone falls back to
                    // the phone already stored there.
                    r.data.name?.let { n ->
                        if (n.isNotBlank()) {
                            Session.saveUser(
                                app, n,
                                r.data.phone ?: Session.userPhone(app),
                            )
                        }
                    }
                }
                is Api.Result.Err -> error = r.message
            }
            // Extended data is applied whatever the profile result was. A failed extended read
            // keeps the previous extended data.
            if (x is Api.Result.Ok) {
                extendedState = x.data
                extendedFromDisk = false
            }
            // The cache is written only after a successful profile read.
            if (r is Api.Result.Ok) persist(app)
        } finally {
            // Only the newest generation clears loading, so a superseded read cannot hide the
            // spinner of its replacement.
            if (gen == reconcile) loading = false
        }
        }
    }

    /** اگر پروفایل تازه badges ندارد، badges فعلی حفظ می‌شود. */
    private fun keepBadges(p: AccountEdit.Profile): AccountEdit.Profile =
        if (p.badges == null && profileState?.badges != null)
            /**
             * Example: if the server returns badges as null while the current profile has three,
             * the three are kept.
             */
            p.copy(badges = profileState?.badges) else p

    /**
     * Edits are applied only if the session token captured when the edit began is still current.
     * Reads in flight are cancelled so they cannot overwrite the edit.
     */
    fun applyProfile(ctx: Context, p: AccountEdit.Profile, tokenAtStart: String?) {
        val token = tokenAtStart ?: return
        if (tokenOf(ctx) != token) return
        dropReadsInFlight()
        appCtx = ctx.applicationContext
        if (owner != token) { extendedState = null; extendedFromDisk = false; profileState = null }
        owner = token
        profileState = keepBadges(p)
        persist(ctx.applicationContext)
    }

    /**
     * If the owner changed, the old profile is cleared. persist then writes nothing until a
     * profile exists for the new owner.
     */
    fun applyExtended(ctx: Context, e: AccountEdit.Extended, tokenAtStart: String?) {
        val token = tokenAtStart ?: return
        if (tokenOf(ctx) != token) return
        dropReadsInFlight()
        appCtx = ctx.applicationContext
        if (owner != token) profileState = null
        owner = token
        extendedState = e
        extendedFromDisk = false
        persist(ctx.applicationContext)
    }

    /**
     * Requires an existing profile owned by this token and marks the phone as verified. Reads are
     * cancelled even when the method returns early afterwards.
     */
    fun applyPhone(ctx: Context, phone: String, tokenAtStart: String?) {
        val token = tokenAtStart ?: return
        if (tokenOf(ctx) != token) return
        dropReadsInFlight()
        val cur = profileState ?: return
        if (owner != token) return
        profileState = cur.copy(phone = phone, phoneVerified = true)
        persist(ctx.applicationContext)
    }

    /**
     * Same preconditions as applyPhone; phoneVerified is left unchanged.
     */
    fun applyEmail(ctx: Context, email: String, tokenAtStart: String?) {
        val token = tokenAtStart ?: return
        if (tokenOf(ctx) != token) return
        dropReadsInFlight()
        val cur = profileState ?: return
        if (owner != token) return
        profileState = cur.copy(email = email)
        persist(ctx.applicationContext)
    }

    /**
     * Raising gen makes a running read discard its result. Resetting diskTried lets prime load
     * again, and only the legacy Session cache is erased here.
     */
    fun clear() {
        gen++
        job?.cancel()
        job = null; jobToken = null
        owner = null
        profileState = null
        extendedState = null
        error = null
        loading = false
        extendedFromDisk = false
        okAt = 0L; okToken = null
        diskTried = false
        appCtx?.let { Session.saveAccountCache(it, null) }
    }

    // ---- سریال‌سازی کش دیسک ---------------------------------------------------

    private fun strOrNull(o: JSONObject, key: String): String? =
        if (o.has(key) && !o.isNull(key)) o.optString(key).ifEmpty { null } else null

    /**
     * Null fields are written as JSON null. Optional badge fields are omitted when null and use
     * the short keys that profileOf reads.
     */
    private fun jsonOf(p: AccountEdit.Profile): JSONObject =
        JSONObject()
            .put("name", p.name ?: JSONObject.NULL)
            .put("phone", p.phone ?: JSONObject.NULL)
            .put("email", p.email ?: JSONObject.NULL)
            .put("phoneVerified", p.phoneVerified)
            .put("avatar", p.avatar ?: JSONObject.NULL)
            .put("birthDate", p.birthDate ?: JSONObject.NULL)
            .also { o ->
                p.badges?.let { list ->
                    val arr = JSONArray()
                    for (b in list) {
                        arr.put(JSONObject()
                            .put("kind", b.kind)
                            .put("at", b.awardedAt ?: JSONObject.NULL)
                            .apply {
                                b.titleFa?.let { put("tf", it) }; b.titleEn?.let { put("te", it) }
                                b.bodyFa?.let { put("bf", it) }; b.bodyEn?.let { put("be", it) }
                                b.iconUrl?.let { put("icon", it) }; b.color?.let { put("color", it) }
                                b.sortOrder?.let { put("order", it) }
                            })
                    }
                    o.put("badges", arr)
                }
            }

    /**
     * strOrNull turns a missing, null or empty value into null. Badges without a kind are skipped,
     * and an award time of 0 or less becomes null.
     */
    private fun profileOf(o: JSONObject): AccountEdit.Profile =
        AccountEdit.Profile(
            name = strOrNull(o, "name"),
            phone = strOrNull(o, "phone"),
            email = strOrNull(o, "email"),
            phoneVerified = o.optBoolean("phoneVerified", false),
            avatar = strOrNull(o, "avatar"),
            birthDate = strOrNull(o, "birthDate"),
            badges = o.optJSONArray("badges")?.let { arr ->
                buildList {
                    // Entries that are not objects are skipped rather than failing the whole list.
                    for (i in 0 until arr.length()) {
                        val b = arr.optJSONObject(i) ?: continue
                        val k = strOrNull(b, "kind") ?: continue
                        add(AccountEdit.Badge(
                            kind = k,
                            awardedAt = if (b.isNull("at")) null else b.optLong("at").takeIf { it > 0 },
                            titleFa = strOrNull(b, "tf"), titleEn = strOrNull(b, "te"),
                            bodyFa = strOrNull(b, "bf"), bodyEn = strOrNull(b, "be"),
                            iconUrl = strOrNull(b, "icon"), color = strOrNull(b, "color"),
                            sortOrder = if (b.has("order") && !b.isNull("order")) b.optInt("order") else null,
                        ))
                    }
                }
            },
        )

    /**
     * raw is copied by reparsing its string, so the stored object is separate from e.raw.
     */
    private fun jsonOf(e: AccountEdit.Extended): JSONObject =
        JSONObject()
            .put("gender", e.gender)
            .put("country", e.country)
            .put("language", e.language)
            .put("bio", e.bio)
            .put("raw", JSONObject(e.raw.toString()))

    /**
     * A missing country or language falls back to the given defaults, while gender and bio become
     * empty strings when missing.
     */
    private fun extendedOf(o: JSONObject): AccountEdit.Extended =
        AccountEdit.Extended(
            gender = o.optString("gender"),
            country = strOrNull(o, "country") ?: "ایران",
            language = strOrNull(o, "language") ?: "فارسی",
            bio = o.optString("bio"),
            raw = o.optJSONObject("raw") ?: JSONObject(),
        )
}
