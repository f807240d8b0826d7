// A stand-in for the app's backend, written from the client's calls: sign-in by SMS code, logout,
// the push token, and the gates (app version, UI config, terms with their code, the welcome voice,
// announcements and the catch-up card, the connectivity probe, payment that stays unpaid).
package stubs.server

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.min
import kotlin.math.sin
import org.json.JSONObject
import stubs.server.StandInState.Companion.iso
import stubs.server.StandInState.Companion.ms

private val PHONE = Regex("09\\d{9}")
private const val WRONG_CODE = "کد واردشده درست نیست"

/** A 4-second tone as 8 kHz 16-bit mono WAV, the welcome voice the client plays. */
internal val WELCOME_WAV: ByteArray by lazy { toneWav(4, 440) }

/** [sec] seconds of a [hz] tone as 8 kHz 16-bit mono WAV; with [swell] its loudness rises and falls that often a second. */
internal fun toneWav(sec: Int, hz: Int, swell: Double = 0.0): ByteArray {
    val rate = 8000
    val n = rate * sec
    val b = ByteBuffer.allocate(44 + n * 2).order(ByteOrder.LITTLE_ENDIAN)
    b.put("RIFF".toByteArray()).putInt(36 + n * 2).put("WAVE".toByteArray())
    b.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
    b.put("data".toByteArray()).putInt(n * 2)
    for (i in 0 until n) {
        val loud = if (swell > 0) 0.3 + 0.7 * (0.5 + 0.5 * sin(2 * PI * swell * i / rate)) else 1.0
        b.putShort((sin(2 * PI * hz * i / rate) * 8000 * loud * min(1.0, min(i, n - i) / 800.0)).toInt().toShort())
    }
    return b.array()
}
private val WELCOME_MS = (WELCOME_WAV.size - 44) / 2 * 1000L / 8000

internal fun Routes.authRoutes() {
    post("/api/auth/phone/send-otp") { c ->
        val phone = c.body.text("phone").orEmpty()
        if (!PHONE.matches(phone)) throw Halt(400, "شماره موبایل باید ۱۱ رقم باشد و با ۰۹ شروع شود")
        c.state.sendCode("login", phone)
        val isNew = phone !in c.state.users
        obj("success" to true, "isNewUser" to isNew, "message" to "کد ورود پیامک شد", "data" to obj("isNewUser" to isNew, "expiresInSeconds" to 300))
    }
    post("/api/auth/phone/login") { c ->
        val s = c.state
        val phone = c.body.text("phone").orEmpty()
        if (!s.hasCode("login", phone)) throw Halt(400, "کد منقضی شده؛ دوباره کد بگیرید")
        val known = s.users[phone]
        val name = c.body.text("name")
        if (!s.checkCode("login", phone, c.body.text("code"), use = false)) throw Halt(400, WRONG_CODE)
        if (known == null && name == null) throw Halt(400, "برای ساخت حساب، نام خود را وارد کنید")
        s.checkCode("login", phone, c.body.text("code"))
        val user = known ?: User(phone, name!!).also { s.users[phone] = it }
        val token = s.newToken()
        s.sessions[token] = phone
        c.setCookie("auth-token=$token; Path=/; HttpOnly")
        ok(obj("user" to obj("name" to user.name, "phone" to user.phone), "isNewUser" to (known == null)))
    }
    post("/api/auth/logout") { c ->
        c.token?.let { c.state.sessions.remove(it) }
        c.setCookie("auth-token=deleted; Path=/; Max-Age=0")
        ok(null)
    }

    get("/api/app/device-token") { c -> ok(obj("tokens" to c.user().deviceTokens.values.toList())) }
    post("/api/app/device-token") { c ->
        val token = c.body.text("token") ?: throw Halt(400, "توکن خالی است")
        c.user().deviceTokens[token] = obj("token" to token, "appVersion" to c.body.text("appVersion"), "appVersionCode" to c.body.optLong("appVersionCode"))
        ok(null)
    }
    delete("/api/app/device-token") { c ->
        c.user().deviceTokens.remove(c.query["token"].orEmpty())
        ok(null)
    }

    get("/api/app-version") { c ->
        val s = c.state
        val d = obj(
            "action" to s.versionGate.name.lowercase(), "latestName" to s.latestVersionName,
            "url" to "http://" + c.ex.requestHeaders.getFirst("Host") + "/download/marketpulse.apk",
            "title" to "نسخه ${s.latestVersionName} آماده است",
            "message" to if (s.versionGate == VersionGate.BLOCK) "این نسخه دیگر پشتیبانی نمی‌شود؛ نسخه جدید را نصب کنید." else "نسخه جدید را دریافت و نصب کنید.",
        )
        s.edgeIps?.let { d.put("edgeIps", wire(it)) }
        ok(d)
    }
    get("/api/app/ui-config") { c ->
        val cfg = JSONObject(c.state.uiConfig.toString())
        cfg.put("success", true).put("engine", cfg.optInt("engine", 1)).put("version", Integer.toHexString(c.state.uiConfig.toString().hashCode()))
    }

    get("/api/app/terms") { c -> ok(termsStatus(c.state, c.user())) }
    get("/api/app/terms/document") { _ -> ok(obj("title" to "شرایط استفاده از خدمات", "sections" to TERMS_DOCUMENT.map { (h, body) -> obj("heading" to h, "body" to body) })) }
    post("/api/app/terms/otp/request") { c ->
        c.state.sendCode("terms", c.user().phone)
        ok(obj("expiresInSeconds" to 300))
    }
    post("/api/app/terms") { c ->
        val u = c.user()
        if (!c.body.optBoolean("accepted")) throw Halt(400, "پذیرش شرایط ثبت نشد")
        // With a code it must be the one sent; without one the consent is recorded as it is.
        c.body.text("code")?.let { if (!c.state.checkCode("terms", u.phone, it)) throw Halt(400, WRONG_CODE) }
        u.termsAcceptedAt = System.currentTimeMillis()
        ok(termsStatus(c.state, u))
    }

    get("/api/app/welcome-voice") { c -> ok(welcomeVoice(c.state, c.user())) }
    post("/api/app/welcome-voice") { c ->
        val u = c.user()
        if (c.body.optBoolean("skipped") || c.body.optLong("coveredMs") >= WELCOME_MS * MIN_COVERAGE) u.welcomeConfirmed = true
        ok(welcomeVoice(c.state, u))
    }
    get("/uploads/voice/welcome.wav") { _ -> Bytes(WELCOME_WAV, "audio/wav") }

    get("/api/app/announcement") { c ->
        val u = c.user()
        val popups = listOfNotNull(c.state.announcement?.takeIf { it.optString("id") !in u.dismissed })
        ok(obj("engine" to 1, "popups" to popups, "catchup" to catchup(c.state, u)))
    }
    post("/api/app/announcement/dismiss") { c ->
        c.user().dismissed += c.body.text("id") ?: throw Halt(400, "شناسه پیام خالی است")
        ok(null)
    }
    post("/api/app/catchup/ack") { c ->
        val u = c.user()
        val upTo = ms(c.body.text("upTo")) ?: throw Halt(400, "زمان نامعتبر است")
        u.catchupUpTo = maxOf(u.catchupUpTo, upTo)
        ok(null)
    }

    get("/api/internal/access-check") { _ -> obj("success" to true) }

    // Billing: the stand-in takes no payment, so a request always ends unpaid.
    post("/api/payment/request") { c ->
        c.user()
        c.body.text("planId") ?: throw Halt(400, "پلن انتخاب نشده است")
        throw Halt(402, "پرداخت انجام نشد؛ درگاه پرداخت در دسترس نیست.")
    }
}

private const val MIN_COVERAGE = 0.9

private fun termsStatus(s: StandInState, u: User) = obj(
    "accepted" to (!s.termsRequired || u.termsAcceptedAt != null),
    "acceptedAt" to u.termsAcceptedAt?.let(::iso), "outdated" to false,
)

private fun welcomeVoice(s: StandInState, u: User) = obj(
    "enabled" to s.welcomeVoiceRequired, "required" to s.welcomeVoiceRequired,
    "showCard" to (s.welcomeVoiceRequired && u.welcomeConfirmed), "confirmed" to u.welcomeConfirmed,
    "url" to "/uploads/voice/welcome.wav", "durationMs" to WELCOME_MS, "version" to "1", "minCoverage" to MIN_COVERAGE,
    "copy" to obj(
        "title" to "پیش از شروع، این راهنما را گوش کنید", "subtitle" to "چند ثانیه بیشتر نیست",
        "body" to "در این راهنمای صوتی توضیح داده می‌شود که هر بخش اپلیکیشن چه کاری می‌کند.",
        "replayTitle" to "راهنمای صوتی شروع", "replaySubtitle" to "هر وقت خواستید دوباره گوش کنید",
    ),
)

/** The catch-up card: posts, notes and videos published after the user's cursor. */
private fun catchup(s: StandInState, u: User): JSONObject? {
    if (!s.catchupCards) return null
    fun at(o: JSONObject) = ms(o.optString("publishedAt")) ?: ms(o.optString("createdAt")) ?: 0L
    val posts = s.posts.filter { at(it) > u.catchupUpTo }.sortedByDescending(::at)
    val voices = s.voices.filter { at(it) > u.catchupUpTo }
    val videos = s.videos.filter { at(it) > u.catchupUpTo }
    val total = posts.size + voices.size + videos.size
    if (total == 0) return null
    val upTo = iso((posts + voices + videos).maxOf(::at))
    val shown = posts.take(3)
    val side = mapOf("BOUGHT" to "buy", "SOLD" to "sell")
    val blocks = listOf(obj("type" to "heading", "alt" to "از آخرین سر زدن شما", "text" to "از آخرین سر زدن شما", "level" to 2)) +
        shown.map { p ->
            obj("type" to "signal", "alt" to p.optString("symbol"), "symbol" to p.optString("symbol"),
                "side" to (side[p.optString("status")] ?: "watch"), "basket" to p.text("basket"), "itemId" to p.optString("id"),
                "price" to (p.num("sellPrice") ?: p.num("buyPrice")), "amount" to p.num("amount"),
                "entryLow" to p.num("entryLow"), "entryHigh" to p.num("entryHigh"), "at" to p.text("publishedAt"))
        } +
        obj("type" to "button", "alt" to "دیدم", "style" to "primary",
            "action" to obj("id" to "ack", "label" to "دیدم", "verb" to "ack", "payload" to obj("upTo" to upTo)))
    val popup = obj("id" to "catchup-$upTo", "title" to "از آخرین سر زدن شما", "body" to "$total مورد تازه", "kind" to "CATCHUP",
        "priority" to 10, "dismissVia" to "catchup", "createdAt" to upTo, "blocks" to blocks)
    return obj("popup" to popup, "since" to iso(u.catchupUpTo), "upTo" to upTo, "counts" to obj(
        "buys" to posts.count { it.optString("status") == "BOUGHT" }, "sells" to posts.count { it.optString("status") == "SOLD" },
        "watch" to posts.count { it.optString("status") !in side }, "voices" to voices.size, "videos" to videos.size,
        "total" to total, "shown" to shown.size, "more" to total - shown.size))
}

private val TERMS_DOCUMENT = listOf(
    "موضوع خدمات" to listOf("این اپلیکیشن تحلیل‌ها و سیگنال‌های بازار سرمایه را برای مشترکان منتشر می‌کند.", "هیچ‌یک از مطالب، توصیه قطعی خرید یا فروش نیست."),
    "مسئولیت تصمیم‌ها" to listOf("تصمیم خرید و فروش و پیامدهای آن با خود کاربر است."),
    "حساب کاربری" to listOf("هر حساب شخصی است و نباید در اختیار دیگران قرار گیرد.", "انتشار یا فروش مطالب اشتراک به دیگران ممنوع است."),
)
