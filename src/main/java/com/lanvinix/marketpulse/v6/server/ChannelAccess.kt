package com.lanvinix.marketpulse.v6.server

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.lanvinix.marketpulse.net.V6Channels
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.util.Fa
import com.lanvinix.marketpulse.v6.L
import com.lanvinix.marketpulse.v6.TgC
import com.lanvinix.marketpulse.v6.TgIcons
import com.lanvinix.marketpulse.v6.HSpace
import com.lanvinix.marketpulse.v6.PrimaryButton
import com.lanvinix.marketpulse.v6.SettingRow
import com.lanvinix.marketpulse.v6.TgIcon
import com.lanvinix.marketpulse.v6.TgSwitch
import com.lanvinix.marketpulse.v6.VSpace
import com.lanvinix.marketpulse.v6.GroupCard
import com.lanvinix.marketpulse.v6.accent
import com.lanvinix.marketpulse.v6.press
import com.lanvinix.marketpulse.v6.tg
import com.lanvinix.marketpulse.v6.tr

/**
 * Prefix of custom plan keys; see the closed-sales check in LockPlansCard.
 */
const val PLAN_KEY_PREFIX = "plan:"

// A plan's name on the rows and on the buy button. In English: the server's
// `labelEn` when it has one, then a built-in key's own name; otherwise the
// stored label, or the key's name when that label is blank.
internal fun lockPlanLabel(p: V6Channels.LockPlan): String {
    // A labelEn that is blank after trimming is skipped.
    if (!L.isFa) p.labelEn?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
    if (!L.isFa && p.key in BUILT_IN_PLAN_KEYS) return planLabel(p.key)
    return p.label.trim().ifEmpty { planLabel(p.key) }
}

/**
 * Either part may be null and is then dropped; with both null the result is empty, which callers
 * hide via isNotBlank. In English, a null price and 30 days give "30 days".
 */
private fun priceLine(price: Long?, duration: Int?): String = listOfNotNull(
    price?.let { Fa.grp(it.toDouble()) + L.t(" تومان", " toman") },
    duration?.let { "$it ${L.t("روز", "days")}" },
).joinToString(" · ")

// One switch row per access option. A key missing from the website's list of
// subscriptions is shown as "another subscription" and can be switched off.
@Composable
fun AccessRows(selected: SnapshotStateList<String>, keep: List<String>) {
    AccessOptions.rowsFor(selected, keep).forEach { opt ->
        val on = opt.key in selected
        val title = if (opt.unknown) tr("اشتراک دیگر", "another subscription")
        else planLabel(opt.key)
        val sub: String? = when {
            // A null options list means the website's list has not loaded yet, unlike a loaded
            // list that lacks the key; this case must come before the plain unknown one.
            opt.unknown && AccessOptions.options == null -> tr(
                "نامش هنوز از سایت نرسیده؛ با اینترنت دوباره باز کنید",
                "Its name has not arrived yet; open this page again when online"
            )
            opt.unknown -> tr(
                "در فهرست اشتراک‌های سایت پیدا نشد؛ می‌توانید خاموشش کنید",
                "Not found in the website's subscriptions; you can switch it off"
            )
            // Non-plan options have no subtitle; unknown keys are checked first so they always get
            // their explanation.
            !opt.isPlan -> null
            !opt.isActive -> tr("فروش این اشتراک بسته است", "Sales of this subscription are closed")
            else -> priceLine(opt.price, opt.duration).takeIf { it.isNotBlank() }
        }
        SettingRow(
            title = tr("مشترکان ", "Subscribers of ") + title,
            subtitle = sub,
            onClick = { if (on) selected -= opt.key else selected += opt.key },
            trailing = { TgSwitch(on) },
        )
    }
}

// The plans that unlock a locked channel and the ways to buy them: a pill per
// directly buyable plan, or one big button for the single direct plan, or a
// button to the subscriptions page.
@Composable
fun LockPlansCard(vm: AppViewModel, ch: V6Channels.Channel) {
    val ctx = LocalContext.current
    val scope = vm.viewModelScope
    val anyPurchase = ch.lockPlans.any { it.purchase != null }
    // A direct plan without a planId is left out here, so it gets neither a pill nor the big
    // button.
    val directIfAny = ch.lockPlans.filter { it.purchase == "direct" && it.planId != null }
    val hasSubscriptions = ch.lockPlans.any { it.purchase == "subscriptions" }
    // The only direct plan gets the big buy button, unless the channel also
    // takes subscriptions.
    val directOnly = if (hasSubscriptions) null else directIfAny.singleOrNull()
    val hasCustomKey = ch.lockPlans.any { it.key !in BUILT_IN_PLAN_KEYS }
    // Holds the planId whose purchase is starting; null means nothing is starting, and only then
    // are the buy buttons enabled.
    val busyPlan = ChannelPlanBuy.busyPlan
    val awaiting = ChannelPlanBuy.awaiting(ch.id)
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // On each return to the screen while a payment is pending, wait for the
    // channel to unlock and confirm it.
    LaunchedEffect(ch.id, lifecycle) {
        // The block restarts on every resume and is cancelled on pause, so the awaiting check is
        // repeated each time rather than read once from the value captured above.
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            if (ChannelPlanBuy.awaiting(ch.id) &&
                ChannelPlanBuy.awaitUnlock(ctx, scope, ch.id)
            ) {
                vm.showToast(L.t("اشتراک فعال شد", "Subscription activated"))
            }
        }
    }
    GroupCard {
        T(tr("برای دیدن این کانال یکی از این اشتراک‌ها لازم است:",
            "One of these subscriptions is needed to view this channel:"),
            tg(14.5f, FontWeight.SemiBold, TgC.text2),
            Modifier.padding(start = 16.dp, end = 16.dp, top = 14.dp, bottom = 6.dp))
        ch.lockPlans.forEach { p ->
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically) {
                TgIcon(TgIcons.workspacePremiumFill, accent, 22.dp)
                HSpace(12.dp)
                Column(Modifier.weight(1f)) {
                    T(lockPlanLabel(p),
                        tg(16f, FontWeight.Bold))
                    // A custom plan that is no longer on sale says so instead
                    // of a price.
                    val sub = if (p.purchase == "none" && p.key.startsWith(PLAN_KEY_PREFIX)) {
                        tr("فروش این اشتراک فعلا بسته است", "Sales of this subscription are closed for now")
                    } else priceLine(p.price, p.duration)
                    if (sub.isNotBlank())
                        T(sub, tg(13.5f, color = TgC.text2))
                }
                // Without the single big button below the card, every directly
                // buyable plan gets its own buy pill.
                if (directOnly == null && p.purchase == "direct" && p.planId != null) {
                    HSpace(10.dp)
                    // Only the pill of the plan being started shows the spinner; the others are
                    // disabled while any purchase is starting.
                    val working = busyPlan == p.planId
                    BuyPill(working, busyPlan == null) {
                        ChannelPlanBuy.buy(vm, ctx, ch.id, p)
                    }
                }
            }
        }
        // The error is kept with the id of the channel it belongs to and is shown only on that
        // channel's card.
        ChannelPlanBuy.error?.takeIf { it.first == ch.id }?.second?.let {
            T(it, tg(13.5f, color = Pal.red),
                Modifier.padding(horizontal = 16.dp, vertical = 4.dp))
        }
        // A payment is pending and no purchase is starting right now.
        if (awaiting && busyPlan == null)
            T(tr("بعد از پرداخت، این کانال خودش باز می‌شود.",
                "After you pay, this channel opens by itself."),
                tg(13.5f, color = TgC.text2),
                Modifier.padding(horizontal = 16.dp, vertical = 4.dp))
        VSpace(10.dp)
    }
    VSpace(18.dp)
    if (directOnly != null) {
        val working = busyPlan == directOnly.planId
        val label = if (working) tr("در حال اتصال به درگاه…", "Connecting to the payment page…")
        else tr("خرید اشتراک «" + lockPlanLabel(directOnly) + "»",
            "Buy " + lockPlanLabel(directOnly))
        // Disabled while any purchase is starting, including this one.
        PrimaryButton(label, { ChannelPlanBuy.buy(vm, ctx, ch.id, directOnly) },
            Modifier.padding(horizontal = 24.dp).fillMaxWidth(),
            busyPlan == null, icon = TgIcons.workspacePremiumFill)
    } else if (!(anyPurchase && !hasSubscriptions &&
            (directIfAny.isNotEmpty() || hasCustomKey))) {
        // Otherwise the way in is the subscriptions page.
        PrimaryButton(tr("خرید اشتراک", "Buy a subscription"),
            { vm.openSubscriptions() },
            Modifier.padding(horizontal = 24.dp).fillMaxWidth(),
            icon = TgIcons.workspacePremiumFill)
    }
}

// A small buy button on a plan row; shows a spinner while its purchase starts.
@Composable
private fun BuyPill(busy: Boolean, enabled: Boolean, onClick: () -> Unit) {
    // Disabled uses a washed-out accent.
    Box(
        Modifier.heightIn(min = 36.dp).widthIn(min = 72.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(if (enabled) accent else accent.copy(alpha = .45f))
            .press(enabled, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 7.dp),
        contentAlignment = Alignment.Center
    ) {
        if (busy) CircularProgressIndicator(Modifier.size(18.dp), color = Color.White,
            strokeWidth = 2.dp)
        else T(tr("خرید", "Buy"), tg(14.5f, FontWeight.Bold, Color.White))
    }
}
