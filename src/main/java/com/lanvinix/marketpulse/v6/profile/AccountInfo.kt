package com.lanvinix.marketpulse.v6.profile

import android.content.Context
import com.lanvinix.marketpulse.net.AccountEdit
import com.lanvinix.marketpulse.net.Session
import com.lanvinix.marketpulse.net.TelegramStatus
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.RiskBasket
import com.lanvinix.marketpulse.util.Fa
import com.lanvinix.marketpulse.v6.L
import com.lanvinix.marketpulse.v6.latinDigits

/** Name from the cached profile, else the view-model's display name. */
internal fun displayNameOf(vm: AppViewModel): String {
    // A blank cached name counts as absent, so the view-model name is used instead.
    AccountStore.profile?.name?.ifBlank { null }?.let { return it }
    val raw = vm.displayName
    // The view-model guest fallback is hard-coded Persian; localize it here.
    return if (raw == "کاربر") L.t("کاربر", "User") else raw
}

/**
 * Sources are tried in order: cached profile, then feed, then session. A blank value from either
 * of the first two is skipped.
 */
internal fun phoneOf(vm: AppViewModel, ctx: Context): String =
    AccountStore.profile?.phone?.ifBlank { null}
        ?: vm.feed?.userPhone?.ifBlank { null }
        ?: Session.userPhone(ctx).orEmpty()

internal fun prettyPhone(raw: String?): String? = plainPhone(raw)

/** Canonical mobile form when valid, else the trimmed input in Latin digits;
 *  null when blank. */
internal fun plainPhone(raw: String?): String? {
    if (raw.isNullOrBlank()) return null
    val normalized = AccountEdit.normalizeMobile(raw)
    if (AccountEdit.isValidMobile(normalized)) return normalized
    // This fallback is not normalized, only trimmed and digit-converted, so callers can get a
    // non-canonical phone.
    return latinDigits(raw.trim()) // stored value not in a canonical mobile shape
}

/** The subscription line with its tone: Good while a plan is live, Warn when a
 *  swing plan has lapsed but is renewable, Muted when there is none. */
internal fun subLineOf(vm: AppViewModel): SubLine? {
    val swing = vm.swingStatus
    val daily = vm.dailyStatus
    // Order matters: an active swing plan outranks an active daily plan, and any live access
    // outranks the lapsed-renewable warning.
    return when {
        swing?.active == true -> {
            val d = swing.daysRemaining
            // Only the English text goes through days() for the singular; the Persian text inserts
            // the bare count.
            val text = if (d != null) L.t("VIP نوسانگیری · $d روز مانده", "Swing VIP · ${days(d)} left")
                       else L.t("VIP نوسانگیری فعال است", "Swing VIP is active")
            SubLine(text, Tone.Good)
        }
        daily?.active == true -> {
            val d = daily.daysRemaining
            val text = if (d != null) L.t("تحلیل عمیق · $d روز مانده", "Deep analysis · ${days(d)} left")
                       else L.t("تحلیل عمیق فعال است", "Deep analysis is active")
            SubLine(text, Tone.Good)
        }
        vm.feed != null && !vm.needsSubscription ->
            SubLine(L.t("دسترسی VIP فعال است", "VIP access is active"), Tone.Good)
        swing != null && !swing.active && swing.renewable ->
            SubLine(L.t("VIP نوسانگیری تمام شده؛ هنوز قابل تمدید است", "Swing VIP ended; still renewable"), Tone.Warn)
        // Stays null (no line) until plans are loaded or a subscription need is known.
        vm.plansLoaded || vm.needsSubscription ->
            SubLine(L.t("بدون اشتراک فعال", "No active subscription"), Tone.Muted)
        else -> null // still loading — no line
    }
}

/** English day count, singular for one. */
internal fun days(n: Int): String = if (n == 1) "1 day" else "$n days"

/** Human role word for the role row. */
internal fun roleOf(vm: AppViewModel): String = when {
    // Publisher is checked first, so an analyst with VIP access still shows as analyst.
    vm.isPublisher -> L.t("تحلیلگر، امکان انتشار سیگنال", "Analyst, can publish signals")
    vm.feed != null && !vm.needsSubscription -> L.t("عضو VIP", "VIP member")
    vm.dailyStatus?.dailyOnly == true -> L.t("مشترک تحلیل عمیق", "Deep analysis subscriber")
    // Still resolving (feed/plan not yet fetched); show a neutral pending state.
    vm.feed == null && !vm.needsSubscription && !vm.plansLoaded -> "…"
    else -> L.t("بدون اشتراک", "No subscription")
}

/** Wallet row value once baskets have loaded; soft copy when nothing is set. */
internal fun basketsSummaryOf(vm: AppViewModel): String? {
    if (!vm.basketsLoaded) return null
    // A basket counts only when its capital is non-null, and zero capital still counts. Example:
    // capitals 2000000 and 500000 with a third unset give n = 2 and total 2500000.
    val active = RiskBasket.choices.filter { vm.capitalOfBasket(it) != null }
    if (active.isEmpty()) return L.t("سرمایه هیچ سبدی هنوز وارد نشده", "No basket capital entered yet")
    val total = active.sumOf { vm.capitalOfBasket(it) ?: 0L }
    val total3 = Fa.grp(total.toDouble())
    val n = active.size
    return L.t(
        "$n سبد · $total3 تومان",
        (if (n == 1) "1 basket" else "$n baskets") + " · $total3 toman"
    )
}

/** Telegram row status word, from the link's status and relay health. */
internal fun telegramSummaryOf(vm: AppViewModel): String {
    if (!vm.telegramLoaded) return "…"
    val telegram = vm.telegram
    return when {
        // An unlinked record wins over any status. Error is checked before Active, and relay
        // health matters only when the status is neither.
        telegram == null || !telegram.linked -> L.t("وصل نیست", "Not linked")
        telegram.status == TelegramStatus.Error -> L.t("نیاز به بررسی", "Needs attention")
        telegram.status == TelegramStatus.Active -> L.t("وصل است", "Linked")
        !telegram.relayOnline -> L.t("به‌زودی فعال می‌شود", "Activating soon")
        else -> L.t("منتظر Start شما", "Waiting for your Start")
    }
}

/** The Telegram row's caption: the user's next step (press Start in their bot,
 *  or re-enter a token). */
internal fun telegramCaptionOf(vm: AppViewModel): String = when {
    // Active wins. A row not needing attention gets the invitation copy before the status is read.
    vm.telegramActive -> L.t("اعلان‌ها و پیامک‌ها در ربات خودتان هم می‌آیند", "Alerts and SMS also arrive in your own bot")
    !vm.telegramNeedsAttention -> L.t("اعلان‌ها و پیامک‌ها در ربات خودتان هم بیایند", "Get alerts and SMS in your own bot too")
    vm.telegram?.status == TelegramStatus.Error -> L.t("اتصال ربات قطع شده؛ توکن تازه ثبت کنید", "Bot disconnected; enter a new token")
    else -> L.t("داخل ربات خودتان Start را بزنید تا فعال شود", "Press Start inside your bot to activate it")
}

/** Localized label for a support ticket's status. Unknown statuses fall back to
 *  the raw value. */
internal fun ticketStatusOf(status: String): String = when (status) {
    "OPEN" -> L.t("باز", "Open")
    "IN_PROGRESS" -> L.t("در حال بررسی", "In progress")
    "ANSWERED" -> L.t("پاسخ داده شد", "Answered")
    "CLOSED" -> L.t("بسته شده", "Closed")
    else -> status
}
