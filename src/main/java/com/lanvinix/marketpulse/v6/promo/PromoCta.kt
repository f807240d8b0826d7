/*
 * Renders the in-app purchase call to action for the app plan and the notice that replaces it when
 * sales are closed, reading all state from AppViewModel. PromoBuyButton first asks
 * promoSalesClosed which view applies; when it returns true, it hands its own modifier to
 * PromoClosedNotice and stops. Otherwise the button's label, colour, enabled state and click
 * action follow the view model's busy, awaiting, failed and error states. A click either reloads
 * the plans or records the buy through PromoStore and then starts the purchase.
 */
package com.lanvinix.marketpulse.v6.promo

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewModelScope

import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.util.Rich
import com.lanvinix.marketpulse.v6.L
import com.lanvinix.marketpulse.v6.TgC
import com.lanvinix.marketpulse.v6.TgIcons
import com.lanvinix.marketpulse.v6.press
import com.lanvinix.marketpulse.v6.tg
import com.lanvinix.marketpulse.v6.TgIcon
import com.lanvinix.marketpulse.v6.tr

/** Sales are closed once the plan list has loaded without the app plan and no
 *  payment is awaiting confirmation. Until the fetch settles, the real button stays. */
fun promoSalesClosed(vm: AppViewModel): Boolean =
    vm.appPlan == null && vm.plansLoaded && !vm.awaitingFor(false)

/** The in-app purchase button: opens the ZarinPal gateway for the app plan, or
 *  retries loading the plans when that failed. Shows the closed notice instead
 *  when sales are closed. */
@Composable
fun PromoBuyButton(vm: AppViewModel, label: String, modifier: Modifier = Modifier, hideSecureNote: Boolean = false) {
    val ctx = LocalContext.current
    val plan = vm.appPlan
    val accent = com.lanvinix.marketpulse.v6.accent
    val salesClosed = promoSalesClosed(vm)
    // The early return passes the caller's modifier on, so the notice takes the same place in the
    // layout as the button would have.
    if (salesClosed) { com.lanvinix.marketpulse.v6.promo.PromoClosedNotice(vm, modifier); return }
    // plans-failed -> the button doubles as a retry.
    val retry = plan == null && vm.plansFailed
    // A retry is always disabled too, since it needs a null plan; the press check lets retry
    // through anyway. For example, with a null plan and plansFailed true, enabled = !true || true
    // = true, so the button is clickable, uses the chip background, and shows no icon.
    val disabled = plan == null || vm.buyBusy
    // The order of these checks sets priority. A busy gateway connection shows its text even while
    // awaiting is also true or the plan is null, and retry wins over the plain loading text.
    val cta = when {
        vm.busyFor(false) -> tr("در حال اتصال به درگاه…", "Connecting to the payment gateway…")
        vm.awaitingFor(false) -> tr("در انتظار تایید پرداخت…", "Waiting for payment confirmation…")
        retry -> tr("تلاش دوباره", "Try again")
        plan == null -> tr("در حال دریافت اطلاعات…", "Loading…")
        else -> label
    }
    // Keying remember on plan, retry and ctx rebuilds the lambda whenever they change, so a click
    // never acts on a stale plan or a stale retry flag.
    val open = remember(plan, vm, retry, ctx) { {
        if (retry) vm.retryPlans() else if (plan != null) {
            // markBuy runs before buyPlan and gets the view model's scope rather than one tied to
            // this composition.
            PromoStore.markBuy(ctx, vm.viewModelScope); vm.buyPlan(plan)
        }
    } }
    Column(modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        // A 26dp corner radius on a row at least 52dp tall rounds the ends into a pill at the
        // minimum height.
        Row(Modifier.fillMaxWidth().heightIn(min = 52.dp).clip(RoundedCornerShape(26.dp))
            .background(if (disabled || retry) TgC.chip else accent)
            .press(enabled = !disabled || retry, onClick = open).padding(horizontal = 18.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically) {
            if (!disabled && !retry) TgIcon(TgIcons.workspacePremiumFill, Color.White, 20.dp)
            T(cta, tg(16f, FontWeight.Bold, if (!disabled && !retry) Color.White else TgC.text2), Modifier, 1)
        }
        // The error line appears only while buyErrorFor(false) is non-null, and it sits under the
        // button whether or not it is enabled.
        vm.buyErrorFor(false)?.let {
            T(it, tg(12.5f, color = Pal.red, lineHeight = 19f).copy(textAlign = TextAlign.Center),
                Modifier.padding(top = 8.dp).fillMaxWidth())
        }
        // Secure-checkout note, unless the caller hides it.
        if (!hideSecureNote && plan != null) T(
            tr("پرداخت از درگاه امن زرین‌پال؛ اشتراک بلافاصله فعال می‌شود.",
                "Secure ZarinPal checkout; the subscription starts at once."),
            tg(11.5f, color = TgC.text3, lineHeight = 17f).copy(textAlign = TextAlign.Center),
            Modifier.padding(top = 8.dp).fillMaxWidth(),
        )
    }
}

/** The notice shown while sales are closed, with a Telegram-channel link. A
 *  "too-early" reason while sales are open means the user's subscription is
 *  still active; otherwise sales are closed. */
@Composable
fun PromoClosedNotice(vm: AppViewModel, modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    // The active-subscription title needs both the "too-early" reason and open sales. If
    // appSalesClosed is true, the closed title shows even with that reason.
    val alreadyActive = vm.purchaseReason == "too-early" && !vm.appSalesClosed
    val title = if (alreadyActive)
        tr("اشتراک شما همچنان فعال است", "Your subscription is still active")
    else tr("زمان تهیه اشتراک به پایان رسیده است", "Subscriptions are closed for now")
    // The sales message wins over the purchase message, and blank values or the literal text
    // "null" are skipped. For example, appSalesMessage "null" with purchaseMessage "Back soon"
    // gives "Back soon". If neither message is usable, the fixed bilingual text is used.
    val body = listOf(vm.appSalesMessage, vm.purchaseMessage).firstOrNull { !it.isNullOrBlank() && it != "null" }
        ?: L.t(
            "در حال حاضر امکان تهیه اشتراک تازه وجود ندارد. برای اطلاع از زمان بازگشایی، کانال تلگرام نیمبوس (nimbus_channel@) را دنبال کنید.",
            "New subscriptions are not available right now. Follow the Nimbus Telegram channel (@nimbus_channel) to hear when they reopen.",
        )
    Column(modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(TgC.chip)
        .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        T(title, tg(14.5f, FontWeight.Bold).copy(textAlign = TextAlign.Center), Modifier.fillMaxWidth())
        T(body, L.content(tg(13f, color = TgC.text2, lineHeight = 20f)).copy(textAlign = TextAlign.Center),
            Modifier.fillMaxWidth())
        // A toast appears only when Rich.openUrl returns false, meaning no app on the device
        // handled the link.
        Box(Modifier.clip(RoundedCornerShape(18.dp))
            .press(onClick = { if (!Rich.openUrl(ctx, "https://t.me/nimbus_channel"))
                vm.showToast(L.t("برنامه‌ای برای باز کردن این لینک پیدا نشد",
                    "No app can open this link"), false)
            })
            .padding(horizontal = 12.dp, vertical = 6.dp)
        ) {
            T(
                tr("کانال تلگرام نیمبوس", "Nimbus Telegram channel"),
                tg(13.5f, FontWeight.Bold, color = Color(0xFF229ED9)),
            )
        }
    }
}
