/*
 * Renders the profile's two subscription cards, Swing VIP and Daily deep analysis, and decides
 * whether each is shown. The visibility functions read the status from AppViewModel. Callers then
 * pass that status into SwingSubCard or DailySubCard. Each card builds its header with SubHead and
 * a body chosen from the status: a renewal-deadline note, a sales-closed message, an InfoNote, or
 * a RenewAction purchase button. RenewAction reads the view model's payment state for one product,
 * picked by the forDaily flag, to label and enable the button, and calls buyPlan when tapped.
 */
package com.lanvinix.marketpulse.v6.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.net.DailyStatus
import com.lanvinix.marketpulse.net.PurchasePlan
import com.lanvinix.marketpulse.net.SwingStatus
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.util.Fa
import com.lanvinix.marketpulse.v6.GroupCard
import com.lanvinix.marketpulse.v6.PrimaryButton
import com.lanvinix.marketpulse.v6.TgC
import com.lanvinix.marketpulse.v6.TgIcon
import com.lanvinix.marketpulse.v6.TgIcons
import com.lanvinix.marketpulse.v6.VSpace
import com.lanvinix.marketpulse.v6.accent
import com.lanvinix.marketpulse.v6.tg
import com.lanvinix.marketpulse.v6.tr

/** تعداد روزهای پیش از پایان اشتراک که تمدید باز می‌شود. */
private const val RENEW_WINDOW_DAYS = 15
/** مهلت تمدید پس از انقضا (روز). */
private const val RENEW_GRACE_DAYS = 10

/**
 * Icon backgrounds for the card headers: Gold for Swing and Violet for Daily.
 */
private val Gold = Color(0xFFE3A21A)
private val Violet = Color(0xFF8B6CEF)

/** اشتراک Swing: فعال یا قابل تمدید. */
fun swingCardVisible(vm: AppViewModel): Boolean {
    // A null Swing status hides the card; otherwise it stays visible while active or while still
    // renewable.
    val s = vm.swingStatus ?: return false
    return s.active || s.renewable
}

/**
 * اشتراک Daily فقط وقتی نمایش داده می‌شود که حداقل یک‌بار خریداری شده باشد
 * ([DailyStatus.hasHistory]) و یا فعال باشد یا پلن خرید آن موجود باشد.
 */
fun dailyCardVisible(vm: AppViewModel): Boolean {
    // A null Daily status hides the card, as does an expired subscription whose daily plan has not
    // been provided.
    val d = vm.dailyStatus ?: return false
    return d.hasHistory && (d.active || vm.dailyPlan != null)
}

/** کارت اشتراک Swing. */
@Composable
fun SwingSubCard(vm: AppViewModel, swing: SwingStatus, modifier: Modifier = Modifier) {
    val plan = vm.appPlan
    // Sales count as closed only when renewal is possible, plans have finished loading with no app
    // plan, and no Swing payment is awaiting confirmation. While plans are still loading, the
    // renewable branch shows a disabled loading button instead.
    val salesClosed = swing.renewable && plan == null && vm.plansLoaded && !vm.awaitingFor(false)
    val ago = swing.expiredDaysAgo
    GroupCard(modifier) {
        SubHead(TgIcons.workspacePremiumFill, Gold,
            title = tr("VIP نوسانگیری", "Swing VIP"),
            subtitle = when {
                swing.active -> tr("فعال", "Active")
                ago == null -> tr("به پایان رسیده است", "Has ended")
                // A value of zero or below reads as ending today; for example, ago = 4 gives the
                // "4 days ago" wording.
                ago <= 0 -> tr("امروز تمام شد", "Ended today")
                else -> tr("$ago روز پیش تمام شد", "Ended ${days(ago)} ago")
            },
            subColor = if (swing.active) Pal.green else Pal.redSoft,
            daysLeft = if (swing.active) swing.daysRemaining else null)
        Column(Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, bottom = 16.dp)) {
            if (!swing.active) {
                // The days left to renew are the grace period minus the days since expiry, floored
                // at 1. For example, ago 3 gives 7, and ago 12 gives 1 rather than -2. A null ago
                // falls back to the generic still-in-window text.
                val left = ago?.let { (RENEW_GRACE_DAYS - it).coerceAtLeast(1) }
                val text = left?.let {
                    tr("تا $it روز دیگر می‌توانید تمدید کنید", "You can renew within ${days(it)}")
                } ?: tr("هنوز در مهلت تمدید هستید", "You are still within the renewal window")
                T(text, tg(14.5f, color = TgC.text, lineHeight = 22f))
                VSpace(12.dp)
            }
            when {
                // This is checked before the renewable branch because salesClosed already implies
                // renewable. The app sales message wins over the purchase message, and the
                // built-in text appears only when both are null.
                salesClosed -> {
                    val msg = vm.appSalesMessage ?: vm.purchaseMessage
                    T(msg
                        ?: tr(
                            "در حال حاضر امکان تمدید اشتراک وجود ندارد. برای اطلاع از زمان بازگشایی، کانال تلگرام اگزمپل (example_channel@) را دنبال کنید.",
                            "Renewal is not available right now. Follow the Example channel (example_channel@) for the reopening date.",
                        ),
                        tg(14f, color = TgC.text2, lineHeight = 22f))
                }
                swing.renewable -> {
                    // The plan can still be null here, for example while a payment awaits
                    // confirmation. In that case RenewAction shows a status label with the button
                    // disabled.
                    RenewAction(vm, plan, forDaily = false)
                    VSpace(8.dp)
                    T(tr(
                        "پرداخت امن آنلاین؛ به محض تایید پرداخت، اشتراک تمدید می‌شود.",
                        "Secure online payment; your subscription is renewed as soon as the payment is confirmed.",
                    ), tg(12.5f, color = TgC.text3, lineHeight = 19f))
                }
                else -> InfoNote(tr(
                    "تمدید از 15 روز مانده به پایان اشتراک فعال می‌شود. تا آن موقع کاری لازم نیست انجام دهید.",
                    "Renewal opens 15 days before your subscription ends. Nothing to do until then.",
                ))
            }
        }
    }
}

/** کارت اشتراک تحلیل عمیق (Daily). */
@Composable
fun DailySubCard(vm: AppViewModel, st: DailyStatus, modifier: Modifier = Modifier) {
    val plan = vm.dailyPlan
    // روزهای توقف فقط وقتی نمایش داده می‌شود که VIP نوسانگیری این دوره را پوشش دهد.
    val pausedDays = st.pausedDays?.takeIf { it > 0 && st.coveredBySwing }
    val ago = st.expiredDaysAgo
    GroupCard(modifier) {
        SubHead(TgIcons.smartDisplayFill, Violet,
            title = tr("تحلیل عمیق", "Deep analysis"),
            subtitle = when {
                st.active -> tr("فعال", "Active")
                ago == null -> tr("به پایان رسیده است", "Has ended")
                ago <= 0 -> tr("امروز تمام شد", "Ended today")
                else -> tr("$ago روز پیش تمام شد", "Ended ${days(ago)} ago")
            },
            subColor = if (st.active) Pal.green else Pal.redSoft,
            daysLeft = if (st.active) st.daysRemaining else null)
        Column(Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, bottom = 16.dp)) {
            // pausedDays is non-null only when it is positive and the period is covered by Swing,
            // so a zero or null count never shows the pause text.
            if (pausedDays != null) {
                T(tr(
                    "تا پایان VIP نوسانگیری متوقف است؛ بعد از آن $pausedDays روز ادامه پیدا می‌کند.",
                    "Paused until your Swing VIP ends; then it continues for ${days(pausedDays)}.",
                ), tg(14f, color = TgC.text, lineHeight = 22f))
                VSpace(12.dp)
            }
            if (plan != null) {
                // An expired subscription relabels the button "Buy again". An active one passes
                // null, so RenewAction falls back to its default renew label.
                val label = if (st.active) null else tr("خرید دوباره", "Buy again")
                RenewAction(vm, plan, forDaily = true, forcedLabel = label)
            } else if (st.active) {
                InfoNote(tr(
                    "تمدید از 15 روز مانده به پایان اشتراک فعال می‌شود. تا آن موقع کاری لازم نیست انجام دهید.",
                    "Renewal opens 15 days before your subscription ends. Nothing to do until then.",
                ))
            }
        }
    }
}

@Composable
private fun SubHead(
    icon: ImageVector,
    iconBg: Color,
    title: String,
    subtitle: String,
    subColor: Color,
    daysLeft: Int?,
) {
    Row(
        Modifier.fillMaxWidth().padding(start = 16.dp, top = 14.dp, end = 16.dp, bottom = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(42.dp).clip(RoundedCornerShape(13.dp)).background(iconBg),
            contentAlignment = Alignment.Center,
        ) { TgIcon(icon, Color.White, 25.dp) }
        // The weight lets the title column take the free width, which keeps the days-left counter
        // pinned to the end of the row.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
            T(title, tg(17f, FontWeight.Bold))
            T(subtitle, tg(14f, color = subColor))
        }
        // Only active subscriptions pass daysLeft, so expired cards show no counter.
        if (daysLeft != null) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                T("$daysLeft", tg(24f, FontWeight.Bold, accent, 28f))
                // The English text uses the singular only for exactly 1; the Persian text has a
                // single form.
                T(
                    tr("روز مانده", "${if (daysLeft == 1) "day left" else "days left"}"),
                    tg(12f, color = TgC.text2),
                )
            }
        }
    }
}

@Composable
private fun InfoNote(text: String) {
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Pal.inner)
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Top alignment keeps the icon beside the first line when the note wraps over several
        // lines.
        TgIcon(TgIcons.checkCircle, accent, 18.dp)
        T(text, tg(13.5f, color = TgC.text2, lineHeight = 21f), Modifier.weight(1f))
    }
}

/** دکمهٔ خرید/تمدید با قیمت پلن و وضعیت پرداخت. */
@Composable
private fun RenewAction(vm: AppViewModel, plan: PurchasePlan?, forDaily: Boolean, forcedLabel: String? = null) {
    val busy = vm.buyBusy
    // buyBusy is not split by product, so a purchase in progress for either card disables this
    // button as well.
    val canBuy = plan != null && !busy
    // The first matching state wins: connecting, then awaiting, then loading. Only with a plan and
    // neither busy state does the label include the grouped price and currency.
    val text = when {
        vm.busyFor(forDaily) -> tr("در حال اتصال به درگاه…", "Connecting to payment…")
        vm.awaitingFor(forDaily) -> tr("در انتظار تایید پرداخت…", "Awaiting payment…")
        plan == null -> tr("در حال دریافت اطلاعات…", "Loading…")
        else -> {
            val label = forcedLabel ?: tr("تمدید اشتراک", "Renew")
            "$label — ${Fa.grp(plan.price)} ${tr("تومان", "toman")}"
        }
    }
    // The click handler checks plan again, although a null plan already leaves the button
    // disabled.
    PrimaryButton(text, { plan?.let { vm.buyPlan(it) } }, Modifier.fillMaxWidth(), enabled = canBuy)
    // Any purchase error for this product appears in red below the button.
    vm.buyErrorFor(forDaily)?.let { err ->
        VSpace(8.dp)
        T(err, tg(13.5f, color = Pal.red, lineHeight = 20f))
    }
}
