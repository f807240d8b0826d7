package com.lanvinix.marketpulse.ui.screens

import android.app.Activity
import android.content.ContextWrapper
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.lanvinix.marketpulse.net.DailyStatus
import com.lanvinix.marketpulse.net.PurchasePlan
import com.lanvinix.marketpulse.net.SwingStatus
import com.lanvinix.marketpulse.notify.Notifier
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.components.Ic
import com.lanvinix.marketpulse.ui.components.Icon
import com.lanvinix.marketpulse.ui.components.tap
import com.lanvinix.marketpulse.ui.theme.LocalAccent
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.vz
import com.lanvinix.marketpulse.util.Fa
import androidx.compose.foundation.layout.ColumnScope

// Renewal thresholds in days.
private const val RENEW_WINDOW_DAYS = 15  // renewal opens this many days before expiry
private const val RENEW_GRACE_DAYS = 10   // renewal stays possible this many days after expiry

/** Profile & settings screen. */
@Composable
fun ProfileScreen(vm: AppViewModel, modifier: Modifier = Modifier) {
    val accent = LocalAccent.current
    val ctx = LocalContext.current
    // Only one level of wrapping is unwrapped. If the context is an Activity or directly wraps
    // one, that Activity is used; anything deeper gives null.
    val activity = (ctx as? Activity) ?: (ctx as? ContextWrapper)?.baseContext as? Activity

    // Re-read system state whenever this screen resumes so toggles reflect
    // the permission/channel state changed in OS Settings.
    var permGranted by remember { mutableStateOf(Notifier.hasPermission(ctx)) }
    // These are set once per composition and refreshed only by the ON_RESUME observer below.
    var signalsMuted by remember { mutableStateOf(Notifier.channelMuted(ctx, "signals")) }
    var notesMuted by remember { mutableStateOf(Notifier.channelMuted(ctx, "notes")) }

    // The permission result updates permGranted at once rather than waiting for the next
    // ON_RESUME.
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        permGranted = granted
        vm.onNotificationPermissionResult(granted)
        vm.showToast(if (granted) "اعلان‌ها روشن شد" else "بدون اجازه، اعلانی نمایش داده نمی‌شود")
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    // The observer is keyed to the lifecycle owner and removed on dispose. A new owner gets a
    // fresh observer, and none outlives the screen.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                permGranted = Notifier.hasPermission(ctx)
                signalsMuted = Notifier.channelMuted(ctx, "signals")
                notesMuted = Notifier.channelMuted(ctx, "notes")
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    val avatarPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri -> if (uri != null) vm.setAvatar(uri) }
    // The Unit key runs each load once each time this screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.loadTelegram() }
    LaunchedEffect(Unit) { vm.loadTermsStatus() }

    Box(modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 14.dp, top = 16.dp, end = 14.dp, bottom = 130.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Stable item keys let LazyColumn keep each item's state as conditional sections
            // appear or disappear.
            item(key = "account") { AccountSection(vm, ctx, accent) { avatarPicker.launch("image/*") } }
            if (vm.basketInviteVisible) item(key = "basket-invite") { BasketInviteBanner(vm) }
            // The swing card shows only while the subscription is active or still renewable.
            // Otherwise it is left out entirely.
            vm.swingStatus?.takeIf { it.active || it.renewable }?.let { swing ->
                item(key = "swing") { SwingCard(vm, swing, accent) }
            }
            // The daily card needs a purchase history, and then either an active subscription or
            // an offered plan.
            vm.dailyStatus?.takeIf { it.hasHistory && (it.active || vm.dailyPlan != null) }
                ?.let { daily -> item(key = "daily") { DailyCard(vm, daily, accent) } }
            if (subscriptionsEntryVisible(vm)) {
                item(key = "subscriptions") { SubscriptionsEntry(vm, accent) }
            }
            item(key = "slot:profile.beforeSettings") { Slot(vm, "profile.beforeSettings") }
            item(key = "settings-notif") {
                SettingsNotifications(
                    permGranted, signalsMuted, notesMuted, ctx, activity,
                    permLauncher, vm, accent
                )
            }
            item(key = "settings-view") { SettingsView(vm) }
            item(key = "settings-capital") { SettingsCapital(vm, accent) }
            item(key = "settings-support") { SettingsSupport(vm) }
            item(key = "settings-account") { SettingsAccount(vm) }
        }
    }
}

// ── Swing-trading subscription card ──────────────────────────────────────────

/** Read-only swing subscription status. */
@Composable
private fun SwingCard(vm: AppViewModel, s: SwingStatus, accent: Color) {
    val appPlan = vm.appPlan
    // "Sales closed" needs all of these: the subscription is renewable, no app plan is offered,
    // plans have finished loading, and no payment is awaiting confirmation. Without the
    // plansLoaded check, a plan that is still loading would read as closed sales instead of
    // showing the disabled loading button.
    val appSalesClosed = s.renewable && appPlan == null && vm.plansLoaded &&
        !vm.awaitingFor(daily = false)

    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp))
            .background(Pal.card)
            // Accent border while renewable.
            .border(1.dp, if (s.renewable) accent else Pal.border, RoundedCornerShape(20.dp))
            .padding(16.dp),
        Arrangement.Top, Alignment.Start
    ) {
        // The remaining-days row is drawn only when daysRemaining is known.
        if (s.active) {
            T("اشتراک VIP نوسانگیری شما فعال است", vz(13.5, FontWeight.ExtraBold))
            val days = s.daysRemaining
            if (days != null) {
                Spacer(Modifier.height(10.dp))
                Row(Arrangement.spacedBy(6.dp), Alignment.Bottom) {
                    T(Fa.d(days),
                        vz(20.0, FontWeight.ExtraBold, color = accent))
                    T("روز باقی مانده", vz(12.0, FontWeight.Medium, color = Pal.muted))
                }
            }
        } else {
            val expiredAgo = s.expiredDaysAgo
            // An expiry count of zero or below is worded as ending today.
            T(
                if (expiredAgo == null)
                    "اشتراک VIP نوسانگیری شما به پایان رسیده است"
                else if (expiredAgo <= 0)
                    "اشتراک VIP نوسانگیری شما امروز تمام شد"
                else
                    "اشتراک VIP نوسانگیری شما ${Fa.d(expiredAgo)} روز پیش تمام شد",
                vz(13.5, FontWeight.ExtraBold)
            )
            // Grace days left are RENEW_GRACE_DAYS minus days since expiry, never less than 1. For
            // example, 3 days ago gives 7 and 12 days ago gives 1. Zero or a negative expiredAgo
            // gives 10 or more. A null expiredAgo skips the countdown and shows the generic grace
            // text.
            val remainingGrace = expiredAgo?.let { (RENEW_GRACE_DAYS - it).coerceAtLeast(1) }
            Spacer(Modifier.height(8.dp))
            T(
                if (remainingGrace == null)
                    "هنوز در مهلت تمدید هستید"
                else
                    "تا ${Fa.d(remainingGrace)} روز دیگر می‌توانید تمدید کنید",
                vz(12.0, lineHeight = 22.0, color = Pal.body)
            )
        }

        // ── App renewal ─────────────────────────────────────────────
        if (appSalesClosed) {
            Spacer(Modifier.height(12.dp))
            T(
                vm.appSalesMessage ?: vm.purchaseMessage
                ?: "در حال حاضر امکان تمدید اشتراک وجود ندارد. برای اطلاع از زمان بازگشایی، کانال تلگرام نمونه (example_channel@) را دنبال کنید.",
                vz(11.5, lineHeight = 22.0, color = Pal.body)
            )
        } else if (s.renewable) {
            Spacer(Modifier.height(14.dp))
            // appPlan may still be null here while plans load. RenewButton then shows a disabled
            // loading label.
            RenewButton(vm, appPlan, accent)
            vm.buyErrorFor(daily = false)?.let {
                Spacer(Modifier.height(9.dp))
                T(it, vz(11.5, color = Pal.red))
            }
            Spacer(Modifier.height(9.dp))
            T("پرداخت از درگاه امن زرین‌پال. بلافاصله پس از پرداخت، اشتراک تمدید می‌شود.",
                vz(10.5, lineHeight = 19.0, color = Pal.muted2))
        } else {
            // This branch covers an active subscription that is neither renewable nor closed for
            // sales.
            Spacer(Modifier.height(12.dp))
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Pal.inner)
                    .padding(12.dp),
                Arrangement.spacedBy(8.dp), Alignment.Top
            ) {
                Icon(Ic.check, size = 15.dp, tint = accent)
                T("تمدید از ${Fa.d(RENEW_WINDOW_DAYS)} روز مانده به پایان اشتراک فعال می‌شود. تا آن موقع کاری لازم نیست انجام دهید.",
                    vz(11.5, lineHeight = 22.0, color = Pal.body),
                    Modifier.weight(1f))
            }
        }
    }
}

// ── "Deep analysis subscription" card (separate daily product) ───────────────

/** Daily deep-analysis subscription card. */
@Composable
private fun DailyCard(vm: AppViewModel, d: DailyStatus, accent: Color) {
    val plan = vm.dailyPlan
    // The paused note appears only for a positive day count on a subscription covered by swing.
    // Zero, negative or uncovered values give null and hide the note.
    val paused = d.pausedDays?.takeIf { it > 0 && d.coveredBySwing }
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(Pal.card)
            .border(1.dp, if (plan != null) accent else Pal.border, RoundedCornerShape(20.dp))
            .padding(16.dp),
        Arrangement.Top, Alignment.Start
    ) {
        if (d.active) {
            T("اشتراک تحلیل عمیق شما فعال است", vz(13.5, FontWeight.ExtraBold))
            val days = d.daysRemaining
            if (days != null) {
                Spacer(Modifier.height(10.dp))
                Row(Arrangement.spacedBy(6.dp), Alignment.Bottom) {
                    T(Fa.d(days),
                        vz(20.0, FontWeight.ExtraBold, color = accent))
                    T("روز باقی مانده", vz(12.0, FontWeight.Medium, color = Pal.muted))
                }
            }
            if (paused != null) {
                Spacer(Modifier.height(8.dp))
                T("تا پایان VIP نوسانگیری متوقف است؛ بعد از آن ${Fa.d(paused)} روز ادامه پیدا می‌کند.",
                    vz(12.0, lineHeight = 22.0, color = Pal.body))
            }
        } else {
            val expiredAgo = d.expiredDaysAgo
            T(
                if (expiredAgo == null)
                    "اشتراک تحلیل عمیق شما به پایان رسیده است"
                else if (expiredAgo <= 0)
                    "اشتراک تحلیل عمیق شما امروز تمام شد"
                else
                    "اشتراک تحلیل عمیق شما ${Fa.d(expiredAgo)} روز پیش تمام شد",
                vz(13.5, FontWeight.ExtraBold)
            )
        }

        // ── Renewal of the daily product. ───────────────────────────
        if (plan != null) {
            Spacer(Modifier.height(14.dp))
            // The override label is used only after expiry. An active subscription keeps the
            // default renew label.
            RenewButton(vm, plan, accent, if (d.active) null else "خرید دوباره اشتراک")
            vm.buyErrorFor(daily = true)?.let {
                Spacer(Modifier.height(9.dp))
                T(it, vz(11.5, color = Pal.red))
            }
        } else if (d.active) {
            Spacer(Modifier.height(12.dp))
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Pal.inner)
                    .padding(12.dp),
                Arrangement.spacedBy(8.dp), Alignment.Top
            ) {
                Icon(Ic.check, size = 15.dp, tint = accent)
                T("تمدید از ${Fa.d(RENEW_WINDOW_DAYS)} روز مانده به پایان اشتراک فعال می‌شود. تا آن موقع کاری لازم نیست انجام دهید.",
                    vz(11.5, lineHeight = 22.0, color = Pal.body),
                    Modifier.weight(1f))
            }
        }
    }
}

// ── "Subscriptions" navigation entry ─────────────────────────────────────────

/** Shown when the daily product has a paywall or a purchase history; without a
 *  daily status it follows the view model's live hint. */
private fun subscriptionsEntryVisible(vm: AppViewModel): Boolean {
    // With no daily status yet, visibility falls back to dailyLiveHint.
    val dailyStatus = vm.dailyStatus ?: return vm.dailyLiveHint
    return dailyStatus.paywallOn || dailyStatus.hasHistory
}

/** Profile entry that opens the subscriptions page. */
@Composable
private fun SubscriptionsEntry(vm: AppViewModel, accent: Color) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(Pal.card)
            .border(1.dp, Pal.border, RoundedCornerShape(20.dp))
            .tap(onClick = { vm.openSubscriptions() })
            .padding(horizontal = 16.dp, vertical = 16.dp),
        Arrangement.spacedBy(12.dp), Alignment.CenterVertically
    ) {
        Icon(Ic.video, size = 22.dp, tint = accent)
        Column(Modifier.weight(1f), Arrangement.Top, Alignment.Start) {
            T("اشتراک‌ها", vz(13.5, FontWeight.ExtraBold), maxLines = 1)
            Spacer(Modifier.height(3.dp))
            T("مقایسه و خرید VIP نوسانگیری و تحلیل عمیق", vz(11.0, lineHeight = 18.0, color = Pal.muted2))
        }
        Icon(Ic.chevron, size = 18.dp, tint = Pal.muted3)
    }
}

// ── Shared renew-button ──────────────────────────────────────────────────────

@Composable
private fun RenewButton(
    vm: AppViewModel, plan: PurchasePlan?, accent: Color, labelOverride: String? = null
) {
    // enabled is true only when plan is non-null, so the tap handler below is attached only when
    // the plan!! assertion can hold.
    val enabled = plan != null && !vm.buyBusy
    // A null plan counts as not daily, so busy and awaiting flags are read from the swing product.
    val daily = plan?.isDaily() == true
    Box(
        Modifier.fillMaxWidth().height(50.dp).clip(RoundedCornerShape(14.dp))
            .background(if (enabled) accent else Pal.pill)
            .then(if (enabled) Modifier.tap(onClick = { vm.buyPlan(plan!!) }) else Modifier),
        Alignment.Center
    ) {
        // Order matters. A gateway connection in progress wins over awaiting confirmation, which
        // wins over a missing plan. The price is shown only when none of these apply.
        val label = when {
            vm.busyFor(daily) -> "در حال اتصال به درگاه…"
            vm.awaitingFor(daily) -> "در انتظار تایید پرداخت…"
            plan == null -> "در حال دریافت اطلاعات…"
            else -> "${labelOverride ?: "تمدید اشتراک"} — ${Fa.grp(plan.price)} تومان"
        }
        T(label, vz(13.5, FontWeight.ExtraBold,
            color = if (enabled) Pal.ink else Pal.muted), maxLines = 1)
    }
}

// ── Setting row + grouped card ───────────────────────────────────────────────

@Composable
internal fun SettingRow(
    title: String, subtitle: String? = null, alert: Boolean = false,
    onClick: (() -> Unit)? = null,
    trailing: @Composable () -> Unit
) {
    Row(
        Modifier.fillMaxWidth()
            .let { if (onClick != null) it.tap(onClick = onClick) else it }
            .padding(vertical = 15.dp),
        Arrangement.spacedBy(12.dp), Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            T(title, vz(13.0, FontWeight.Medium))
            if (subtitle != null) {
                Spacer(Modifier.height(3.dp))
                // alert switches the subtitle to the soft red color.
                T(subtitle,
                    vz(10.5, color = if (alert) Pal.redSoft else Pal.muted2))
            }
        }
        trailing()
    }
}

@Composable
private fun Divider() {
    Box(Modifier.fillMaxWidth().height(1.dp).background(Pal.line))
}

@Composable
internal fun SettingGroup(icon: Int, title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(Pal.card)
            .border(1.dp, Pal.border, RoundedCornerShape(20.dp))
            .padding(horizontal = 16.dp, vertical = 4.dp),
        Arrangement.Top, Alignment.Start
    ) {
        Row(Modifier.fillMaxWidth().padding(top = 14.dp, bottom = 2.dp),
            Arrangement.spacedBy(8.dp), Alignment.CenterVertically
        ) {
            Icon(icon, size = 16.dp, tint = Pal.muted2)
            T(title, vz(12.0, FontWeight.Bold, color = Pal.muted))
        }
        content()
    }
}

/**
 * Words are split on the space character only and blank pieces are dropped. Only the first two
 * words are used. For example, "  ab cd ef" gives "a.c", "abc" gives "ab", and a blank name gives
 * "؟".
 */
internal fun initialsOf(name: String): String {
    val parts = name.trim().split(' ').filter { it.isNotBlank() }
    return when {
        parts.isEmpty() -> "؟"
        parts.size == 1 -> parts[0].take(2)
        else -> parts[0].take(1) + "." + parts[1].take(1)
    }
}
