/*
 * Builds the plan-purchase section by turning the view model's plans, statuses and loading flags
 * into one PickAction per card. It then lays out either two equal-height cards side by side (daily
 * and VIP) or the VIP card alone. Error, pre-buy, sales-closed and payment notes follow the cards.
 * Each card is a PlanColumn showing name, tagline, highlights and price, plus a ColumnAction
 * button whose label and enabled state combine the action with the busy, connecting and awaiting
 * flags. Plan text from the server is preferred, and the private fallback lists fill any field
 * that is missing or empty; with showDetails, DetailCard sections add full feature lists and the
 * status lines built by dailyInfoLines.
 */
package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.net.DailyStatus
import com.lanvinix.marketpulse.net.PurchasePlan
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.components.Ic
import com.lanvinix.marketpulse.ui.components.Icon
import com.lanvinix.marketpulse.ui.components.tap
import com.lanvinix.marketpulse.ui.theme.LocalAccent
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.vz
import com.lanvinix.marketpulse.util.Fa
import com.lanvinix.marketpulse.util.Rich

/** Shared plan-purchase UI. [featured] adds an intro header when both plans are shown; [showDetails] shows
 *  detailed feature/note lists below the cards; [liveOnly] is handed to the view model to decide whether the
 *  deep-analysis card is offered. [onWatchDaily] adds a watch-videos button when the user can already view daily videos. */
@Composable
fun PlanPicker(vm: AppViewModel, featured: Boolean = false, showDetails: Boolean = false, liveOnly: Boolean = false, onWatchDaily: (() -> Unit)? = null) {
    val accent = LocalAccent.current
    val context = LocalContext.current
    val swingPlan = vm.appPlan; val livePlan = vm.dailyPlan; val liveStatus = vm.dailyStatus
    val plansLoaded = vm.plansLoaded; val plansFailed = vm.plansFailed
    val swingStatus = vm.swingStatus; val swingActive = swingStatus?.active == true

    // Branch order matters. Until plans load, the card shows Loading or Retry whatever the status
    // is. After that, an offered plan wins over any status, so an active subscriber sees a renewal
    // label rather than the days left. The active-days status appears only when no swing plan is
    // on sale.
    val swingAct: PickAction = when {
        !plansLoaded -> if (plansFailed) PickAction.Retry else PickAction.Loading
        swingPlan != null -> PickAction.Buy(swingPlan, if (swingActive) "تمدید اشتراک" else "خرید اشتراک")
        swingActive -> PickAction.Status("فعال — ${Fa.d(vm.swingStatus?.daysRemaining ?: 0)} روز", true)
        else -> PickAction.Status("فعلا قابل تهیه نیست", false)
    }

    val liveActive = liveStatus?.active == true
    val liveCovered = liveStatus?.coveredBySwing == true
    // Non-null only when the daily subscription is both active and covered by VIP with a positive
    // paused count, so a non-null value implies liveActive and liveCovered.
    val paused = pausedDaysOf(liveStatus)
    // Decides whether the daily card exists at all. It drives the two-column versus single-card
    // layout, the featured header, the pre-buy note and the daily detail card.
    val dailyLive = vm.dailyProductLive(liveOnly)
    // The pre-buy branch must come before the general Buy branch. For example, with a plan on
    // sale, covered=true and active=false gives the pre-buy label, while covered=true and
    // active=true falls through to the renewal label. Because a paused value implies active, the
    // paused status sits above liveActive so it replaces the days-left text.
    val liveAct: PickAction = when {
        !plansLoaded -> if (plansFailed) PickAction.Retry else PickAction.Loading
        livePlan != null && liveCovered && !liveActive -> PickAction.Buy(livePlan, "پیش‌خرید")
        livePlan != null -> PickAction.Buy(livePlan, if (liveActive) "تمدید اشتراک" else "خرید اشتراک")
        paused != null -> PickAction.Status("متوقف تا پایان VIP", true)
        liveActive -> PickAction.Status("فعال — ${Fa.d(liveStatus?.daysRemaining ?: 0)} روز", true)
        liveCovered -> PickAction.Status("داخل VIP شما هست", true)
        else -> PickAction.Status("فعلا قابل تهیه نیست", false)
    }
    // The watch button is offered only when the status allows watching and access does not come
    // via "free". The smart cast on liveStatus.via holds because canWatch == true already proves
    // liveStatus is non-null.
    val canWatchDaily = liveStatus?.canWatch == true && liveStatus.via != "free"
    // Shown only in the daily detail card, and only when no daily plan is on sale and the user is
    // neither active nor covered (see dailyInfoLines).
    val liveRefusal = vm.refusalOf("DeepAnalysis")?.message
    // True exactly when swingAct fell through to the unavailable status: plans loaded, no VIP plan
    // on sale, and no active VIP.
    val swingClosed = plansLoaded && swingPlan == null && !swingActive
    // Mirrors the conditions that picked the pre-buy label, and also requires the daily card to be
    // visible, so the note always sits next to that button.
    val showPrebuyNote = dailyLive && liveAct is PickAction.Buy && liveCovered && !liveActive
    // One shared flag is passed to both cards, so a purchase in progress on either card disables
    // both buttons.
    val anyBusy = vm.buyBusy
    // remember keyed on vm keeps the same lambda instances across recompositions as long as the
    // view model is the same.
    val onBuy = remember(vm) { { p: PurchasePlan -> vm.buyPlan(p) } }
    val onRetry = remember(vm) { { vm.retryPlans() } }

    // The VIP card is shared by the two-column and the single-card layouts.
    val vipColumn: @Composable (Modifier) -> Unit = { m ->
        PlanColumn(vipPlanName(swingPlan), vipTagline(swingPlan), vipHighlights(swingPlan), emptyList(), swingPlan,
            if (dailyLive) "کامل‌ترین" else null, true, vipExtraLine(vm.noteVariant, vm.bronzeBonusDays), swingAct,
            vm.busyFor(false), anyBusy, vm.awaitingFor(false), accent, onBuy, onRetry, null, m)
    }

    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The intro header needs both featured and a visible daily card; with only VIP shown it is
        // skipped.
        if (featured && dailyLive) {
            Column(Modifier.fillMaxWidth().padding(bottom = 4.dp), verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                T("دو اشتراک داریم", centered(vz(16.0, FontWeight.ExtraBold)), Modifier.fillMaxWidth())
                T("هر کدام را خواستید، همین‌جا بخرید.", centered(vz(12.0, lineHeight = 20.0, color = Pal.body)), Modifier.fillMaxWidth())
            }
        }
        if (dailyLive) {
            // IntrinsicSize.Min height plus fillMaxHeight on both children makes the two cards as
            // tall as the taller one. The weighted spacer inside PlanColumn depends on this to
            // line up prices and buttons.
            Row(Modifier.fillMaxWidth().padding(top = 8.dp).height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // The daily card gets no badge, no highlight border and no extra note.
                // busyFor(true) and awaitingFor(true) select the daily flags, while the VIP card
                // uses false. The watch action is added only when canWatchDaily holds and the
                // caller passed a callback.
                PlanColumn(dailyPlanName(livePlan), dailyTagline(livePlan), dailyHighlights(livePlan), dailyHighlightsExcluded(livePlan), livePlan, null, false, null, liveAct, vm.busyFor(true), anyBusy, vm.awaitingFor(true), accent, onBuy, onRetry, if (canWatchDaily && onWatchDaily != null) "دیدن ویدیوها" to onWatchDaily else null, Modifier.weight(1f).fillMaxHeight())
                vipColumn(Modifier.weight(1f).fillMaxHeight())
            }
        } else {
            // Alone, the VIP card takes the full width, and its badge is null because dailyLive is
            // false here.
            vipColumn(Modifier.fillMaxWidth())
        }

        val buyError = vm.buyError
        // A single error line serves both cards and appears below them, not inside the card that
        // failed.
        if (buyError != null) T(buyError, centered(vz(11.5, lineHeight = 20.0, color = Pal.red)), Modifier.fillMaxWidth())
        if (showPrebuyNote) {
            T("روزهای تحلیل عمیق از پایان VIP شما شروع می‌شود؛ هیچ روزی هدر نمی‌رود.", centered(vz(11.0, FontWeight.Bold, 19.0, accent)), Modifier.fillMaxWidth())
        }
        if (swingClosed) {
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                T("VIP نوسانگیری: ${closedTitleOf(vm.purchaseReason)}", centered(vz(12.0, FontWeight.ExtraBold)), Modifier.fillMaxWidth())
                // Message precedence is the app sales message, then the purchase message, then the
                // built-in text.
                T(vm.appSalesMessage ?: vm.purchaseMessage ?: "در حال حاضر امکان خرید این اشتراک نیست. برای اطلاع از شروع دوره بعدی، کانال تلگرام نمونه را دنبال کنید.", centered(vz(11.5, lineHeight = 20.0, color = Pal.body)), Modifier.fillMaxWidth())
                // When no app can open the link, openUrl returns false and a toast explains it
                // instead of the tap doing nothing.
                T("کانال تلگرام نمونه", vz(12.0, FontWeight.ExtraBold, color = TELEGRAM_BLUE), Modifier.tap { if (!Rich.openUrl(context, TELEGRAM_CHANNEL)) vm.showToast("برنامه‌ای برای باز کردن این لینک پیدا نشد", false) }.padding(horizontal = 8.dp, vertical = 4.dp), maxLines = 1)
            }
        }
        // Always shown, whatever the plan state.
        T("پرداخت از درگاه امن زرین‌پال. بلافاصله پس از پرداخت، اشتراک فعال می‌شود.", centered(vz(10.5, lineHeight = 19.0, color = Pal.muted3)), Modifier.fillMaxWidth())

        if (showDetails) {
            Column(Modifier.fillMaxWidth().padding(top = 2.dp), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
                DetailCard("${vipPlanName(swingPlan)} چه دارد") {
                    vipFeatures(swingPlan).forEach { DetailLine(it, Ic.check, accent) }
                    // Renewal hint only while VIP is active and no VIP plan is on sale.
                    if (swingActive && swingPlan == null) InfoText(RENEW_LATER)
                }
                if (dailyLive) DetailCard("${dailyPlanName(livePlan)} چه دارد") {
                    dailyFeatures(livePlan).forEach { DetailLine(it, Ic.check, accent) }
                    Spacer(Modifier.height(8.dp))
                    T("این اشتراک شامل این‌ها نیست", vz(12.0, FontWeight.ExtraBold, color = Pal.red))
                    Spacer(Modifier.height(4.dp))
                    dailyExcludes(livePlan).forEach { DetailLine(it, Ic.close, Pal.red) }
                    Spacer(Modifier.height(6.dp))
                    T(dailyNote(livePlan), vz(11.0, lineHeight = 20.0, color = Pal.muted2))
                    // Status lines wait until plans load, because hasPlan would be false while
                    // loading and could wrongly add the renew or refusal line.
                    if (plansLoaded) dailyInfoLines(liveStatus, paused, livePlan != null, liveRefusal).forEach { InfoText(it) }
                }
            }
        }
    }
}

/**
 * Only the alignment changes; every other style field comes from the given style.
 */
private fun centered(s: TextStyle) = s.copy(textAlign = TextAlign.Center)

/**
 * Adds heading-style line breaking for titles and taglines that wrap inside narrow cards.
 */
private fun balanced(s: TextStyle) = s.copy(textAlign = TextAlign.Center, lineBreak = LineBreak.Heading)

/**
 * Any reason other than the two known codes, including null, gets the generic closed title.
 */
private fun closedTitleOf(reason: String?): String = when (reason) { "too-early" -> "هنوز زود است"; "expired-window" -> "مهلت تمدید گذشته است"; else -> "زمان تهیه اشتراک به پایان رسیده" }

// Days of deep analysis left on hold while VIP covers the daily videos.
private fun pausedDaysOf(ds: DailyStatus?): Int? { if (ds?.active == true && ds.coveredBySwing) { val p = ds.pausedDays; if (p != null && p > 0) return p }; return null }

/**
 * A non-positive bonusDays falls back to 30. For example, bonusDays=0 with Both gives the refresh
 * wording with 30 days, and bonusDays=45 gives 45. AppOnly and Unknown return null, so PlanColumn
 * draws no note.
 */
private fun vipExtraLine(variant: AppViewModel.NoteVariant, bonusDays: Int): String? {
    val days = bonusDays.takeIf { it > 0 } ?: 30; val d = Fa.d(days)
    return when (variant) {
        AppViewModel.NoteVariant.Both -> "برنزی سایت هم $d روز تازه می‌شود"
        AppViewModel.NoteVariant.KeepsSite -> "برنزی سایت هم $d روز تمدید می‌شود"
        AppViewModel.NoteVariant.ReopensSite -> "برنزی سایت هم $d روز باز می‌شود"
        AppViewModel.NoteVariant.AppOnly, AppViewModel.NoteVariant.Unknown -> null
    }
}

/**
 * Zero or negative ago is treated as today, so a negative count never shows up in the text.
 */
private fun dailyEndedTitle(ago: Int?): String = when {
    ago == null -> "اشتراک تحلیل عمیق شما به پایان رسیده است"
    ago <= 0 -> "اشتراک تحلیل عمیق شما امروز تمام شد"
    else -> "اشتراک تحلیل عمیق شما ${Fa.d(ago)} روز پیش تمام شد"
}

/**
 * Builds at most one status line from the when block, then possibly one more line when no daily
 * plan is on sale. For example, paused=5 with hasPlan=false gives the paused line followed by
 * RENEW_LATER, because a paused value implies active. Inactive, uncovered, with history and a
 * refusal, gives the ended title followed by the refusal.
 */
private fun dailyInfoLines(st: DailyStatus?, paused: Int?, hasPlan: Boolean, refusal: String?): List<String> {
    val out = ArrayList<String>()
    val active = st?.active == true; val covered = st?.coveredBySwing == true
    when {
        paused != null -> out += "ویدیوهای روزانه الان از راه VIP نوسانگیری شما باز است. اشتراک تحلیل عمیق شما متوقف مانده و بعد از پایان VIP، ${Fa.d(paused)} روز دیگر ادامه پیدا می‌کند."
        active -> out += "اشتراک تحلیل عمیق شما فعال است — ${Fa.d(st?.daysRemaining ?: 0)} روز باقی مانده."
        covered -> out += "ویدیوهای روزانه داخل اشتراک VIP نوسانگیری شما هست — نیازی به خرید این اشتراک نیست."
        st?.hasHistory == true && st.expiredDaysAgo != null -> out += dailyEndedTitle(st.expiredDaysAgo)
    }
    if (!hasPlan) {
        // The early return keeps the refusal away from an active subscriber who simply cannot
        // renew yet.
        if (active) { out += RENEW_LATER; return out }
        // Covered users already have the videos through VIP, so a refusal would only confuse them.
        if (!covered && refusal != null) out += refusal
    }
    return out
}

private const val TELEGRAM_CHANNEL = "https://t.me/example_channel"
/**
 * Used in two places: the VIP detail card when VIP is active with no plan on sale, and
 * dailyInfoLines when daily is active with no daily plan.
 */
private const val RENEW_LATER = "تمدید از ۱۵ روز مانده به پایان اشتراک فعال می‌شود."
private val TELEGRAM_BLUE = Color(0xFF229ED9)

/**
 * Draws one card. highlighted thickens the border and switches it to the accent colour. plan
 * controls whether price and duration appear. connecting, busyOf and awaiting are passed unchanged
 * to ColumnAction. extraAction adds a tappable text link under the main button.
 */
@Composable private fun PlanColumn(
    title: String, tagline: String, highlights: List<String>, excluded: List<String>, plan: PurchasePlan?,
    badge: String?, highlighted: Boolean, note: String?, action: PickAction,
    connecting: Boolean, busyOf: Boolean, awaiting: Boolean, accent: Color,
    onBuy: (PurchasePlan) -> Unit, onRetry: () -> Unit,
    extraAction: Pair<String, () -> Unit>?, modifier: Modifier,
) {
    // The outer box takes the caller's size; the badge overlaps the card's top edge.
    Box(modifier, contentAlignment = Alignment.TopStart) {
        Column(
            Modifier.fillMaxWidth().fillMaxHeight()
                .clip(RoundedCornerShape(18.dp)).background(Pal.card).border(if (highlighted) 1.5.dp else 1.dp, if (highlighted) accent else Pal.border, RoundedCornerShape(18.dp))
                .padding(start = 10.dp, top = 16.dp, end = 10.dp, bottom = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            T(title, balanced(vz(13.5, FontWeight.ExtraBold, lineHeight = 20.0)), Modifier.fillMaxWidth())
            Spacer(Modifier.height(3.dp))
            T(tagline, balanced(vz(10.5, FontWeight.Medium, 17.0, Pal.muted2)), Modifier.fillMaxWidth())
            Spacer(Modifier.height(10.dp))
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
                highlights.forEach { MiniLine(it, Ic.check, accent) }
                excluded.forEach { MiniLine(it, Ic.close, Pal.red) }
            }
            Spacer(Modifier.height(10.dp))
            Spacer(Modifier.weight(1f))  // pins price+CTA to a shared bottom line when columns stretch
            // Status-only cards have no plan, so they show no price or duration and the button
            // rises to just below the highlights.
            if (plan != null) {
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Bottom) {
                    T(Fa.grp(plan.price.toDouble()), vz(17.0, FontWeight.ExtraBold, color = accent), maxLines = 1)
                    T("تومان", vz(10.5, FontWeight.Medium, color = Pal.muted2), maxLines = 1)
                }
                T("${Fa.grp(plan.durationDays.toDouble())} روز", vz(10.5, FontWeight.Medium, color = Pal.muted2), maxLines = 1)
            }
            if (note != null) { Spacer(Modifier.height(4.dp)); T(note, balanced(vz(10.0, FontWeight.Bold, 16.0, accent)), Modifier.fillMaxWidth()) }
            Spacer(Modifier.height(10.dp))
            ColumnAction(action, connecting, busyOf, awaiting, accent, onBuy, onRetry)
            if (extraAction != null) {
                Spacer(Modifier.height(8.dp))
                T(extraAction.first, centered(vz(11.5, FontWeight.ExtraBold, color = accent)),
                    Modifier.fillMaxWidth().tap(onClick = extraAction.second), maxLines = 1)
            }
        }
        if (badge != null) {
            // The negative y offset lifts the badge partly above the card's top edge. The card's
            // 16dp top padding keeps the title clear of the badge.
            Box(Modifier.align(Alignment.TopCenter).offset(y = (-11).dp).clip(RoundedCornerShape(8.dp)).background(accent).padding(horizontal = 8.dp), contentAlignment = Alignment.TopStart) {
                T(badge, vz(9.5, FontWeight.ExtraBold, color = Pal.ink), maxLines = 1)
            }
        }
    }
}

/**
 * Compact icon-and-text row used in the cards; weight(1f) lets long text wrap beside the
 * fixed-size icon.
 */
@Composable private fun MiniLine(text: String, icon: Int, iconTint: Color) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.Top) {
        Icon(icon, Modifier.padding(top = 2.dp), 13.dp, iconTint)
        T(text, vz(11.0, lineHeight = 18.0, color = Pal.body), Modifier.weight(1f))
    }
}

/**
 * Status actions render as a plain label with an optional check mark. Every other action renders a
 * 40dp button whose label, colour and tap handler come from the action and the flags.
 */
@Composable private fun ColumnAction(action: PickAction, connecting: Boolean, busyOf: Boolean, awaiting: Boolean, accent: Color, onBuy: (PurchasePlan) -> Unit, onRetry: () -> Unit) {
    if (action is PickAction.Status) {
        Row(Modifier.fillMaxWidth().heightIn(min = 40.dp), horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterHorizontally), verticalAlignment = Alignment.CenterVertically) {
            if (action.good) Icon(Ic.check, tint = accent, size = 13.dp)
            T(action.text, centered(vz(11.0, FontWeight.Bold, 17.0, if (action.good) Pal.text else Pal.muted)),
                Modifier.weight(1f, fill = false))
        }
        // The return keeps a Status action from ever drawing a button or accepting taps.
        return
    }
    val buy = action as? PickAction.Buy; val plan = buy?.plan
    val isRetry = action is PickAction.Retry
    // Loading has no plan and is not Retry, so it is always disabled. busyOf disables both Buy and
    // Retry while any purchase runs.
    val enabled = (plan != null || isRetry) && !busyOf
    // Label priority runs from top to bottom. connecting overrides everything, even Retry and
    // Loading. awaiting overrides a Buy label but not Loading or Retry. For example, a Buy action
    // with awaiting=true shows the waiting text while the button stays enabled unless busyOf is
    // set.
    val label = when {
        connecting -> "در حال اتصال…"
        action is PickAction.Loading -> "در حال دریافت…"
        isRetry -> "تلاش دوباره"
        awaiting -> "در انتظار تایید…"
        action is PickAction.Buy -> action.label
        else -> ""
    }
    // An enabled Retry still uses the pill colour and muted text, so it looks different from an
    // accent Buy button. The tap modifier is attached only when the button is enabled.
    Box(Modifier.fillMaxWidth().height(40.dp).clip(RoundedCornerShape(12.dp)).background(if (enabled && !isRetry) accent else Pal.pill)
        .then(if (enabled) Modifier.tap { if (isRetry) onRetry() else if (plan != null) onBuy(plan) } else Modifier).padding(horizontal = 6.dp),
        contentAlignment = Alignment.Center) {
        // Overly long labels are cut off at the edge rather than ending in an ellipsis.
        T(label, vz(12.5, FontWeight.ExtraBold, color = if (enabled && !isRetry) Pal.ink else Pal.muted), maxLines = 1, overflow = TextOverflow.Clip)
    }
}

/**
 * Bordered full-width card with a title; the caller's content is drawn below it inside the card's
 * ColumnScope.
 */
@Composable private fun DetailCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(Pal.card).border(1.dp, Pal.border, RoundedCornerShape(18.dp)).padding(14.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        T(title, vz(12.5, FontWeight.ExtraBold))
        Spacer(Modifier.height(6.dp))
        content()
    }
}

/**
 * A larger version of MiniLine for the detail lists, with more padding and line height.
 */
@Composable private fun DetailLine(text: String, icon: Int, iconTint: Color) {
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        Icon(icon, Modifier.padding(top = 3.dp), 14.dp, iconTint)
        T(text, vz(11.5, lineHeight = 21.0, color = Pal.body), Modifier.weight(1f))
    }
}

/**
 * Bold paragraph with top padding, used for status, renewal and refusal lines under the detail
 * lists.
 */
@Composable private fun InfoText(text: String) {
    T(text, vz(11.5, FontWeight.Bold, lineHeight = 21.0), Modifier.fillMaxWidth().padding(top = 8.dp))
}

// Name/tagline/highlights feed the compact cards; features feed the detail list.
private fun vipPlanName(p: PurchasePlan?) = p?.name?.trim().takeIf { !it.isNullOrEmpty() } ?: SWING_PLAN_NAME_FA
private fun vipTagline(p: PurchasePlan?) = p?.tagline ?: SWING_PLAN_TAGLINE
/**
 * An empty highlight list from the server is replaced just as a missing one is.
 */
private fun vipHighlights(p: PurchasePlan?): List<String> = p?.highlights.orEmpty().ifEmpty { SWING_PLAN_HIGHLIGHTS }
private fun dailyPlanName(p: PurchasePlan?) = p?.name?.trim().takeIf { !it.isNullOrEmpty() } ?: DAILY_PLAN_NAME_FA
private fun dailyTagline(p: PurchasePlan?) = p?.tagline ?: DAILY_PLAN_TAGLINE
private fun dailyHighlights(p: PurchasePlan?): List<String> = p?.highlights.orEmpty().ifEmpty { DAILY_PLAN_HIGHLIGHTS }
/**
 * Only the daily card shows excluded lines; the VIP card passes an empty list.
 */
private fun dailyHighlightsExcluded(p: PurchasePlan?): List<String> = p?.highlightsExcluded.orEmpty().ifEmpty { DAILY_PLAN_HIGHLIGHTS_EXCLUDED }
private const val SWING_PLAN_NAME_FA = "VIP نوسانگیری"
private const val SWING_PLAN_TAGLINE = "همه امکانات، به‌علاوه ویدیوهای روزانه"
private val SWING_PLAN_HIGHLIGHTS = listOf("سیگنال خرید و فروش", "سبدهای مدیر و ویس‌ها", "ویدیوهای روزانه و VIP")
private const val DAILY_PLAN_NAME_FA = "تحلیل عمیق"
private const val DAILY_PLAN_TAGLINE = "فقط ویدیوهای روزانه"
private val DAILY_PLAN_HIGHLIGHTS = listOf("ویدیوهای روزانه", "تحلیل بورس، دلار و طلا")
private val DAILY_PLAN_HIGHLIGHTS_EXCLUDED = listOf("سیگنال و سبدهای مدیر")

/**
 * Public so other screens can reuse it; vipFeatures appends it to the VIP feature list.
 */
const val SWING_INCLUDES_DAILY_LINE = "ویدیوهای روزانه (تحلیل عمیق) هم داخلش هست — بدون هزینه اضافه"
private val VIP_FALLBACK_FEATURES = listOf("سیگنال خرید و فروش لحظه‌ای با اعلان فوری روی گوشی", "نام نماد، قیمت ورود و حد سود و ضرر", "ویس و تحلیل صوتی مدیر", "نمودار ضمیمه هر سیگنال", "پورتفوی کامل با جزئیات هر نماد")

// Falls back to the built-in list and always mentions that the daily videos are included.
fun vipFeatures(p: PurchasePlan?): List<String> {
    // An empty server list falls back to VIP_FALLBACK_FEATURES, just as a missing one does.
    val base = p?.features.orEmpty().ifEmpty { VIP_FALLBACK_FEATURES }
    // The line is skipped when some entry already contains the same keyword that
    // SWING_INCLUDES_DAILY_LINE carries, so a server list that mentions the daily videos gets no
    // duplicate.
    if (base.any { "روزانه" in it }) return base
    return base + SWING_INCLUDES_DAILY_LINE
}
private val DAILY_FALLBACK_FEATURES = listOf(
    "ویدیوهای روزانه با تحلیل عمیق بازار بورس",
    "بررسی بازار دلار و طلا",
    "بررسی دقیق‌تر آمارهای بازار",
    "اعلان فوری هر ویدیوی تازه روی گوشی",
    "تماشا در اپ اندروید، نسخه وب (آیفون و کامپیوتر) و سایت",
)
private val DAILY_FALLBACK_EXCLUDES = listOf(
    "سیگنال خرید و فروش و نمادهایی که معامله می‌کنیم",
    "سبدهای مدیر و پورتفو",
    "ویس‌ها، نکته‌ها و ویدیوهای VIP",
)
private const val DAILY_FALLBACK_NOTE = "اگر VIP نوسانگیری بگیرید، ویدیوهای روزانه هم داخلش هست و به این اشتراک نیازی ندارید."
/**
 * Features and excludes fall back when they are missing or empty; the note further down falls back
 * only on null.
 */
private fun dailyFeatures(p: PurchasePlan?) = p?.features.orEmpty().ifEmpty { DAILY_FALLBACK_FEATURES }
private fun dailyExcludes(p: PurchasePlan?) = p?.excludes.orEmpty().ifEmpty { DAILY_FALLBACK_EXCLUDES }
/**
 * A null note gives the built-in text, while an empty note from the server is shown as it is.
 */
private fun dailyNote(p: PurchasePlan?) = p?.note ?: DAILY_FALLBACK_NOTE
