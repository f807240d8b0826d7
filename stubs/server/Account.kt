// A stand-in for the app's backend, written from the client's calls: the account — profile (name,
// birth date, badges), the user-data values, changing the login phone or the email with a code sent
// by SMS, the avatar — the plans on sale with the user's plan state, and the promo page for users
// without a plan, computed from the manager portfolio's record.
package stubs.server

import java.io.ByteArrayInputStream
import java.time.LocalDate
import java.time.format.DateTimeParseException
import javax.imageio.ImageIO
import org.json.JSONObject
import stubs.server.StandInState.Companion.BASKETS
import stubs.server.StandInState.Companion.BASKET_CAPITAL
import stubs.server.StandInState.Companion.TEHRAN
import stubs.server.StandInState.Companion.iso
import stubs.server.StandInState.Companion.ms

private val MOBILE = Regex("09\\d{9}")
private val EMAIL = Regex("^[a-z0-9._%+-]+@[a-z0-9-]+(\\.[a-z0-9-]+)*\\.[a-z]{2,}$")
private const val BAD_CODE = "کد واردشده درست نیست"
private const val DAY_MS = 86_400_000L

/** A plan on sale; its id is its English name, the key plans are stored under. */
internal class Plan(val id: String, val name: String, val price: Int, val days: Int, val features: List<String>)

internal val PLANS = listOf(
    Plan("SwingVIP", "اشتراک سوئینگ VIP", 2_900_000, 30, listOf("سیگنال‌های خرید و فروش سبدها", "قیمت لحظه‌ای و سود و زیان", "ویدیوهای VIP و تحلیل روزانه")),
    Plan("SwingUpgrade", "تمدید سه‌ماهه سوئینگ", 7_500_000, 90, listOf("سه ماه سیگنال‌های سوئینگ", "ویدیوهای VIP و تحلیل روزانه")),
    Plan("DeepAnalysis", "تحلیل روزانه", 900_000, 30, listOf("ویدیوی تحلیل روزانه بازار")),
)

/** Days left of [phone]'s plan, counted from when it was set. */
internal fun daysLeft(s: StandInState, phone: String): Int? {
    val plan = PLANS.firstOrNull { it.id == s.plans[phone] } ?: return null
    val since = s.planSince[phone] ?: return plan.days
    return (plan.days - ((System.currentTimeMillis() - since) / DAY_MS).toInt()).coerceAtLeast(0)
}

/** How the user may watch the daily videos: by the daily plan, by a swing plan, or not (null). */
internal fun dailyVia(s: StandInState, u: User): String? = when {
    s.plans[u.phone] == "DeepAnalysis" -> "daily"
    s.hasPlan(u) -> "swing"
    else -> null
}

internal fun Routes.accountRoutes() {
    get("/api/account/profile") { c -> ok(profileOf(c.state, c.user())) }
    put("/api/account/profile") { c ->
        val u = c.user()
        val b = c.body
        val name = if (b.has("name")) b.text("name") ?: throw Halt(400, "نام را وارد کنید") else u.name
        if (name.length > 50) throw Halt(400, "نام حداکثر ۵۰ نویسه است")
        val birth = if (b.has("birthDate")) b.text("birthDate")?.let(::birthDateOf) else u.birthDate
        u.name = name; u.birthDate = birth
        ok(profileOf(c.state, u))
    }

    get("/api/user-data") { c -> ok(c.user().userData[c.query["key"] ?: throw Halt(400, "کلید مشخص نیست")]) }
    put("/api/user-data") { c ->
        val u = c.user()
        val key = c.body.text("key") ?: throw Halt(400, "کلید مشخص نیست")
        val value = c.body.optJSONObject("value") ?: throw Halt(400, "مقدار باید یک شیء باشد")
        if (value.optString("bio").length > 300) throw Halt(400, "بیوگرافی حداکثر ۳۰۰ نویسه است")
        u.userData[key] = value
        ok(value)
    }

    // The code for a new login phone goes to that phone; read it with lastCode(newPhone).
    post("/api/account/phone/change/request") { c ->
        val u = c.user()
        val phone = c.body.text("phone")?.takeIf(MOBILE::matches) ?: throw Halt(400, "شماره موبایل باید ۱۱ رقم باشد و با ۰۹ شروع شود")
        if (phone == u.phone) throw Halt(400, "این شماره همین حالا شماره ورود شماست")
        if (phone in c.state.users) throw Halt(409, "این شماره برای حساب دیگری ثبت شده است")
        c.state.sendCode("phone-change:${u.phone}", phone)
        obj("success" to true, "expiresInSeconds" to 300, "data" to obj("expiresInSeconds" to 300))
    }
    post("/api/account/phone/change/confirm") { c ->
        val s = c.state
        val u = c.user()
        val phone = c.body.text("phone").orEmpty()
        if (!s.checkCode("phone-change:${u.phone}", phone, c.body.text("code"))) throw Halt(400, BAD_CODE)
        if (phone in s.users) throw Halt(409, "این شماره برای حساب دیگری ثبت شده است")
        val old = u.phone
        s.users.remove(old); u.phone = phone; s.users[phone] = u
        s.sessions.replaceAll { _, p -> if (p == old) phone else p }
        s.plans.remove(old)?.let { s.plans[phone] = it }
        s.planSince.remove(old)?.let { s.planSince[phone] = it }
        if (s.publishers.remove(old)) s.publishers += phone
        obj("success" to true, "message" to "شماره ورود به $phone تغییر کرد", "data" to obj("phone" to phone))
    }

    // The code for a new email goes to the user's phone; read it with lastCode(phone).
    post("/api/account/email/change/request") { c ->
        val u = c.user()
        val email = emailOf(c.body)
        if (email == u.email) throw Halt(400, "این ایمیل همین حالا ثبت است")
        if (c.state.users.values.any { it !== u && it.email == email }) throw Halt(409, "این ایمیل برای حساب دیگری ثبت شده است")
        c.state.sendCode("email:$email", u.phone)
        val masked = u.phone.take(4) + "***" + u.phone.takeLast(4)
        obj("success" to true, "expiresInSeconds" to 300, "phoneMasked" to masked, "data" to obj("expiresInSeconds" to 300, "phoneMasked" to masked))
    }
    post("/api/account/email/change/confirm") { c ->
        val u = c.user()
        val email = emailOf(c.body)
        if (!c.state.checkCode("email:$email", u.phone, c.body.text("code"))) throw Halt(400, BAD_CODE)
        u.email = email
        obj("success" to true, "message" to "ایمیل ثبت شد", "data" to obj("email" to email))
    }

    post("/api/account/avatar") { c ->
        val u = c.user()
        val (name, type, data) = c.part("avatar")
        if (data.size > 5 * 1024 * 1024) throw Halt(413, "حجم عکس بیشتر از ۵ مگابایت است")
        if (ImageIO.read(ByteArrayInputStream(data)) == null) throw Halt(400, "تصویر خوانده نشد")
        u.avatar = c.state.keep("avatars", name, data, type)
        ok(obj("avatar" to u.avatar))
    }
    delete("/api/account/avatar") { c -> c.user().avatar = null; ok(null) }

    get("/api/account/plans") { c -> ok(plansOf(c.state, c.user())) }

    get("/api/app/v6/promo") { c -> promo(c.state, c.user()) }
}

private fun emailOf(b: JSONObject): String =
    b.text("email")?.lowercase()?.takeIf { EMAIL.matches(it) } ?: throw Halt(400, "ایمیل نامعتبر است")

/** A birth date `YYYY-MM-DD` that exists and is in the past. */
private fun birthDateOf(text: String): String {
    val d = try { LocalDate.parse(text) } catch (e: DateTimeParseException) { throw Halt(400, "تاریخ تولد نامعتبر است") }
    if (d.year < 1900 || !d.isBefore(LocalDate.now(TEHRAN))) throw Halt(400, "تاریخ تولد نامعتبر است")
    return d.toString()
}

private fun profileOf(s: StandInState, u: User): JSONObject {
    val since = s.planSince[u.phone]
    val badges = listOfNotNull(since?.let {
        obj("kind" to "subscriber", "awardedAt" to iso(it), "titleFa" to "مشترک", "titleEn" to "Subscriber",
            "bodyFa" to "از ${iso(it).take(10)} مشترک بوده‌اید", "bodyEn" to "Subscriber since ${iso(it).take(10)}", "sortOrder" to 1)
    })
    return obj("name" to u.name, "phone" to u.phone, "email" to u.email, "phoneVerified" to true,
        "avatar" to u.avatar, "birthDate" to u.birthDate, "badges" to badges)
}

private fun plansOf(s: StandInState, u: User): JSONObject {
    val swing = s.hasPlan(u)
    val left = daysLeft(s, u.phone)
    val had = u.phone in s.planSince
    val daily = s.plans[u.phone] == "DeepAnalysis"
    val via = dailyVia(s, u)
    return obj(
        // A plan the user is refused (below) is not on sale to them.
        "plans" to PLANS.filter { swing || it.id != "SwingUpgrade" }.map { p -> obj("id" to p.id, "name" to p.name, "nameEn" to p.id, "price" to p.price, "duration" to p.days, "features" to p.features) },
        "bronzeBonusDays" to 0, "bronzeActiveNow" to false, "appSalesClosed" to false,
        "swing" to obj("active" to swing, "daysRemaining" to left.takeIf { swing }, "expiredDaysAgo" to null, "renewable" to swing, "hasHistory" to had),
        "daily" to obj("active" to daily, "daysRemaining" to left.takeIf { daily }, "expiredDaysAgo" to null, "hasHistory" to had, "renewable" to daily,
            "coveredBySwing" to swing, "swingDaysRemaining" to left.takeIf { swing }, "pausedDays" to null, "canWatch" to (via != null), "via" to via, "paywallOn" to true),
        // The three-month renewal is only for those who have a swing plan.
        "refusals" to if (swing) emptyList() else listOf(obj("nameEn" to "SwingUpgrade", "reason" to "NEEDS_SWING", "message" to "تمدید سه‌ماهه فقط برای مشترکان سوئینگ است")),
    )
}

/** The promo: each basket's record since its first buy (at most 60 sessions), best first; offered to users without a plan. */
private fun promo(s: StandInState, u: User): JSONObject {
    val all = positions(s)
    val baskets = BASKETS.keys.mapNotNull { key ->
        val ps = all.filter { it.basket == key }
        if (ps.isEmpty()) return@mapNotNull null
        val from = maxOf(s.last - 60, ps.minOf { it.buyAt } - 1, 0)
        val series = (from..s.last).map { i -> listOf(s.sessionMs(i), Math.round(valueAt(s, ps, BASKET_CAPITAL, i) / BASKET_CAPITAL * 10000) / 100.0) }
        val ret = Math.round((series.last()[1] as Double / series.first()[1] as Double - 1) * 10000) / 100.0
        if (ret <= 0) return@mapNotNull null
        obj("key" to key, "returnPct" to ret, "series" to series, "from" to series.first()[0], "to" to series.last()[0],
            "sessions" to series.size, "up" to series.zipWithNext().count { (a, b) -> b[1] as Double > a[1] as Double })
    }.sortedByDescending { it.getDouble("returnPct") }
    val had = u.phone in s.planSince
    val monthAgo = System.currentTimeMillis() - 30 * DAY_MS
    return obj("success" to true, "eligible" to (!s.hasPlan(u) && baskets.isNotEmpty()),
        "shared" to obj("main" to baskets.firstOrNull()?.getString("key"), "benchmark" to null, "live" to s.marketOpen, "updatedAt" to System.currentTimeMillis(),
            "signals30" to s.posts.count { (ms(it.optString("publishedAt")) ?: 0L) > monthAgo }, "baskets" to baskets),
        "user" to obj("segment" to if (had) "expired" else "never", "firstName" to u.name.substringBefore(' ')),
        "config" to obj("row" to true, "popup" to true, "portfolioCard" to true, "popupWhenClosed" to false))
}
