/*
 * Renders the locked screen for a user without access, choosing between a dual layout and a
 * swing-only layout based on the view model. Each layout is a lazy column of keyed sections built
 * by helper composables, which read shared state such as freeSummary, appPlan and noteVariant from
 * AppViewModel. Both layouts start PortfolioTodayAutoRefresh before building their lists. The
 * private cards below turn view-model flags into text, and BuyCard is the only place here where a
 * tap calls buyPlan. Purchase state flows one way: the view model exposes busy, awaiting, error
 * and sales-closed values, and BuyCard derives its label, colours and tappability from them.
 */
package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.lanvinix.marketpulse.data.Tab
import com.lanvinix.marketpulse.net.PurchasePlan
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.components.Ic
import com.lanvinix.marketpulse.ui.components.Icon
import com.lanvinix.marketpulse.ui.components.tap
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.LocalAccent
import com.lanvinix.marketpulse.ui.theme.vz
import com.lanvinix.marketpulse.util.Fa

@Composable
fun LockedScreen(vm: AppViewModel, modifier: Modifier = Modifier) {
    // One dailyLiveHint value is read per composition. It is passed to dailyProductLive to pick
    // the layout and, when the dual layout wins, forwarded as activeTab, so both decisions see the
    // same snapshot.
    val activeTab = vm.dailyLiveHint
    if (vm.dailyProductLive(activeTab)) {
        DualLockedScreen(model = vm, activeTab = activeTab, modifier = modifier)
    } else {
        SwingLockedScreen(model = vm, modifier = modifier)
    }
}

/**
 * Builds the dual layout. Its section order is fixed by the item calls below, with a picker both
 * above and below the today and scope sections.
 */
@Composable
private fun DualLockedScreen(model: AppViewModel, activeTab: Boolean, modifier: Modifier) {
    val scope = LocalAccent.current
    val summary = model.freeSummary
    // One lambda is shared by both pickers, so the top and bottom ones navigate identically. It
    // first requests the Daily video section and then switches to the Videos tab.
    val openDaily = {
        model.requestVideoSection(AppViewModel.VideoSection.Daily)
        model.goTab(Tab.Videos)
    }
    // This passes dual = true, while the swing layout relies on the default.
    PortfolioTodayAutoRefresh(vm = model, dual = true)
    // The 130dp bottom padding keeps the last section clear of the screen bottom. Keys must stay
    // unique within this list, because a repeated key in one LazyColumn throws at runtime.
    LazyColumn(
        modifier = modifier.fillMaxWidth(),
        contentPadding = PaddingValues(start = 14.dp, end = 14.dp, top = 16.dp, bottom = 130.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // This top picker and the bottom one receive the same model, activeTab and openDaily, so
        // they stay in sync.
        item(key = "picker-top") {
            DualLockedScreenPickerTop(model = model, activeTab = activeTab, openDaily = openDaily)
        }
        item(key = "today-head") {
            DualLockedScreenTodayHead(model = model)
        }
        item(key = "overview") {
            DualLockedScreenOverview(model = model)
        }
        item(key = "today-foot") {
            DualLockedScreenTodayFoot(summary = summary)
        }
        item(key = "scope") {
            DualLockedScreenScope(model = model, scope = scope)
        }
        item(key = "picker-bottom") {
            DualLockedScreenPickerBottom(model = model, activeTab = activeTab, openDaily = openDaily)
        }
    }
}

/**
 * Builds the swing-only layout. appPlan is read once into vipPlan and handed to the feature, top
 * call-to-action and bottom call-to-action sections, so all three show the same plan within a
 * composition.
 */
@Composable
private fun SwingLockedScreen(model: AppViewModel, modifier: Modifier) {
    val scope = LocalAccent.current
    val summary = model.freeSummary
    val vipPlan = model.appPlan
    // Here the refresh uses its default dual argument, unlike the dual layout.
    PortfolioTodayAutoRefresh(vm = model)
    LazyColumn(
        modifier = modifier.fillMaxWidth(),
        contentPadding = PaddingValues(start = 14.dp, end = 14.dp, top = 16.dp, bottom = 130.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The keys "today-head", "today-foot" and "scope" repeat those in the dual layout. That is
        // allowed because each layout owns a separate LazyColumn.
        item(key = "what") {
            SwingLockedScreenWhat(vipPlan = vipPlan, scope = scope)
        }
        item(key = "cta-top") {
            SwingLockedScreenCtaTop(model = model, vipPlan = vipPlan, scope = scope)
        }
        item(key = "today-head") {
            SwingLockedScreenTodayHead(model = model)
        }
        item(key = "today-card") {
            SwingLockedScreenTodayCard(summary = summary)
        }
        item(key = "today-chart") {
            SwingLockedScreenTodayChart(model = model)
        }
        item(key = "today-foot") {
            SwingLockedScreenTodayFoot(summary = summary)
        }
        item(key = "scope") {
            SwingLockedScreenScope(model = model, scope = scope)
        }
        item(key = "cta-bottom") {
            SwingLockedScreenCtaBottom(model = model, vipPlan = vipPlan, scope = scope)
        }
    }
}

/**
 * Shows one row per string returned by vipFeatures(plan). Each row pairs a check icon tinted with
 * the scope colour with the feature text.
 */
@Composable
private fun WhatYouGetCard(plan: PurchasePlan, scope: Color) {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(Pal.card)
            .border(1.dp, Pal.border, RoundedCornerShape(20.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        T(text = "با اشتراک VIP نوسانگیری چه می‌بینید؟", style = vz(13.0, FontWeight.ExtraBold))
        Spacer(Modifier.height(12.dp))
        // If vipFeatures returns an empty list, only the title and the spacer under it are drawn.
        for (line in vipFeatures(plan)) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 5.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Top alignment keeps the check icon beside the first line of text when a feature
                // wraps onto several lines.
                Icon(resId = Ic.check, tint = scope, size = 15.dp)
                // weight(1f) gives the text the width left after the icon, so long lines wrap
                // instead of pushing the icon off the row.
                T(
                    text = line,
                    style = vz(12.0, color = Pal.body, lineHeight = 22.0),
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

/**
 * Explains what the purchase covers for the user's NoteVariant: a headline, one or two bullets
 * and, except for Unknown, a footer row. The day count d appears only in the Both, KeepsSite and
 * ReopensSite bullets.
 */
@Composable
private fun ScopeNote(
    variant: AppViewModel.NoteVariant,
    bonusDays: Int,
    scope: Color,
) {
    // اگر روزهای پاداش مشخص نباشد، ۳۰ روز نشان داده می‌شود.
    val d = Fa.d(if (bonusDays > 0) bonusDays else 30)
    // This when has no else branch, so the compiler requires every NoteVariant, and adding a
    // variant forces a new headline and bullet list here. For example, bonusDays = 0 puts 30 into
    // d, while bonusDays = 45 puts 45.
    val (headline, bullets) = when (variant) {
        AppViewModel.NoteVariant.Both -> "با این خرید هر دو اشتراک را با هم دارید" to listOf(
            "دسترسی سایت sample-site.example (اشتراک برنزی) — همان چیزی که الان دارید، قطع نمی‌شود و از لحظه خرید $d روز تازه می‌گیرد.",
            "به‌علاوه اپلیکیشن اندروید (VIP نوسانگیری): پابه‌پای پورتفوی شخصی خودمان معامله می‌کنید و هر خرید و فروش همان لحظه روی گوشی‌تان اعلام می‌شود.",
        )
        AppViewModel.NoteVariant.KeepsSite -> "دسترسی سایت شما قطع نمی‌شود" to listOf(
            "این اشتراک برای همین اپلیکیشن است: پابه‌پای پورتفوی شخصی خودمان جلو می‌آیید؛ هر خرید و فروش همان لحظه روی گوشی‌تان اعلام می‌شود.",
            "چون از مشترکان فعلی هستید، با همین یک خرید اشتراک برنزی شما هم $d روز تمدید می‌شود — بدون هزینه اضافه. یعنی هم سایت را دارید هم اپلیکیشن.",
        )
        AppViewModel.NoteVariant.ReopensSite -> "دسترسی سایت شما هم دوباره باز می‌شود" to listOf(
            "این اشتراک برای همین اپلیکیشن است: پابه‌پای پورتفوی شخصی خودمان جلو می‌آیید؛ هر خرید و فروش همان لحظه روی گوشی‌تان اعلام می‌شود.",
            "اشتراک برنزی شما تمام شده ولی هنوز در مهلت هستید: با همین خرید، دسترسی سایت هم $d روز دوباره برایتان باز می‌شود — بدون هزینه اضافه.",
        )
        AppViewModel.NoteVariant.AppOnly -> "این اشتراک مخصوص همین اپلیکیشن است، نه سایت" to listOf(
            "پابه‌پای پورتفوی شخصی خودمان جلو می‌آیید: هر خرید و فروشی که انجام می‌دهیم همان لحظه روی گوشی شما اعلام می‌شود، پس بلافاصله خبردار می‌شوید و دقیقا می‌بینید داریم چه می‌کنیم.",
        )
        AppViewModel.NoteVariant.Unknown -> "با این اشتراک چه چیزی به دست می‌آورید" to listOf(
            "پابه‌پای پورتفوی شخصی خودمان جلو می‌آیید: هر خرید و فروشی که انجام می‌دهیم همان لحظه روی گوشی شما اعلام می‌شود، پس بلافاصله خبردار می‌شوید و دقیقا می‌بینید داریم چه می‌کنیم.",
        )
    }
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(Pal.card)
            .border(1.dp, Pal.border, RoundedCornerShape(20.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        T(text = headline, style = vz(13.0, FontWeight.ExtraBold))
        // A 9dp spacer comes before every bullet, including the first, which also separates the
        // headline from the bullets.
        for (line in bullets) {
            Spacer(Modifier.height(9.dp))
            T(text = line, style = vz(12.0, color = Pal.body, lineHeight = 23.0))
        }
        // Unknown skips the footer entirely, so its empty body in the when below is never drawn.
        if (variant != AppViewModel.NoteVariant.Unknown) {
            Spacer(Modifier.height(12.dp))
            // AppOnly gets a red "!" because its footer warns about what the purchase excludes.
            // Every other variant gets a check mark in the scope colour.
            val isAppOnly = variant == AppViewModel.NoteVariant.AppOnly
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                T(
                    text = if (isAppOnly) "!" else "✓",
                    style = vz(13.0, FontWeight.ExtraBold, color = if (isAppOnly) Pal.red else scope),
                )
                // The Unknown branch only keeps this when exhaustive, since the guard above
                // already excludes it.
                val body = when (variant) {
                    AppViewModel.NoteVariant.Both ->
                        "این قیمت ویژه فقط به این دلیل است که شما همین چند روز پیش اشتراک گرفتید، زمانی که «VIP نوسانگیری» هنوز ارائه نشده بود. به‌جای پرداخت کامل، فقط اختلاف قیمت را می‌دهید."
                    AppViewModel.NoteVariant.KeepsSite ->
                        "اگر اپلیکیشن را نمی‌خواهید و فقط سایت برایتان کافی است، «برنزی» را از خود سایت sample-site.example تمدید کنید. این گزینه اضافه‌ای است برای شما، نه جایگزین سایت."
                    AppViewModel.NoteVariant.ReopensSite ->
                        "اگر اپلیکیشن را نمی‌خواهید و فقط سایت برایتان کافی است، «برنزی» را از خود سایت sample-site.example تمدید کنید. این گزینه اضافه‌ای است برای شما، نه جایگزین سایت."
                    AppViewModel.NoteVariant.AppOnly ->
                        "با این اشتراک وارد سایت sample-site.example نمی‌شوید. دسترسی سایت مربوط به اشتراک برنزی است و برنزی فقط برای کسانی قابل تهیه است که ماه گذشته اشتراک داشته‌اند."
                    AppViewModel.NoteVariant.Unknown -> ""
                }
                // weight(1f) lets the footer text wrap beside the marker instead of pushing it off
                // the row.
                T(
                    text = body,
                    style = vz(11.5, color = Pal.body, lineHeight = 22.0),
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

/**
 * Purchase card for the non-dual plan. With activated = true, the intro text and the payment
 * footnote are hidden, leaving the price, button and error.
 */
@Composable
private fun BuyCard(
    model: AppViewModel,
    plan: PurchasePlan?,
    scope: Color,
    activated: Boolean = false,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(Pal.card)
            .border(1.5.dp, scope, RoundedCornerShape(20.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The intro sentence always states that the subscription is needed, then appends a
        // variant-specific clause. Unknown appends an empty string, leaving only the base
        // sentence.
        if (!activated) {
            T(
                text = "همین حالا فعال کنید",
                style = vz(15.0, FontWeight.ExtraBold),
                maxLines = 1,
            )
            Spacer(Modifier.height(6.dp))
            // اگر روزهای پاداش مشخص نباشد، ۳۰ روز نشان داده می‌شود.
            val bonus = Fa.d(
                if (model.bronzeBonusDays > 0) model.bronzeBonusDays else 30,
            )
            val body = when (model.noteVariant) {
                AppViewModel.NoteVariant.Both -> "با همین یک خرید، هم دسترسی سایت را دارید هم اپلیکیشن."
                AppViewModel.NoteVariant.KeepsSite -> "اشتراک برنزی (سایت) شما هم با همین خرید $bonus روز تمدید می‌شود."
                AppViewModel.NoteVariant.ReopensSite -> "دسترسی سایت شما هم با همین خرید $bonus روز دوباره باز می‌شود."
                AppViewModel.NoteVariant.AppOnly -> "این اشتراک مخصوص همین اپلیکیشن است و دسترسی سایت جداست."
                AppViewModel.NoteVariant.Unknown -> ""
            }
            T(
                text = "برای دیدن سیگنال‌ها، ویس‌ها و پورتفوی کامل، اشتراک «VIP نوسانگیری» لازم است. $body",
                style = vz(12.0, color = Pal.body, lineHeight = 22.0).copy(textAlign = TextAlign.Center),
            )
            Spacer(Modifier.height(14.dp))
        }
        // With no plan, the name, price and duration block is omitted entirely, and the button or
        // closed notice follows directly.
        if (plan != null) {
            T(
                text = plan.name,
                style = vz(12.5, FontWeight.Bold, color = Pal.muted),
                maxLines = 1,
            )
            Spacer(Modifier.height(4.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.Bottom,
            ) {
                T(
                    text = Fa.grp(plan.price.toDouble()),
                    style = vz(21.0, FontWeight.ExtraBold, color = scope),
                )
                T(text = "تومان", style = vz(11.5, FontWeight.Medium, color = Pal.muted2))
            }
            T(
                text = "برای ${Fa.grp(plan.durationDays.toDouble())} روز",
                style = vz(11.0, FontWeight.Medium, color = Pal.muted2),
            )
            Spacer(Modifier.height(14.dp))
        }
        // وقتی طرح‌ها بارگذاری شده ولی طرحی برای خرید نیست، به‌جای دکمه پیام بسته‌بودن فروش نشان داده می‌شود.
        val closed = plan == null && model.plansLoaded && !model.awaitingFor(dual = false)
        // Sales count as closed only when plans have loaded, no plan is available and no payment
        // is awaiting confirmation. An awaiting payment therefore keeps the button and its waiting
        // label visible even if no plan is left. The message prefers appSalesMessage over
        // purchaseMessage. The reason is dropped when appSalesClosed, so the notice then always
        // shows the ended heading.
        if (closed) {
            ClosedNotice(message = model.appSalesMessage ?: model.purchaseMessage, reason = if (model.appSalesClosed) null else model.purchaseReason)
        } else {
        // A plan and an idle buyBusy are both required. The same test gates the tap below, so a
        // button that looks disabled is never clickable.
        val enabled = plan != null && !model.buyBusy
        Box(
            Modifier
                .fillMaxWidth()
                .height(50.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(if (enabled) scope else Pal.pill)
                .then(
                    if (plan != null && !model.buyBusy) {
                        // Tapping calls buyPlan with the plan shown above. Nothing else in this
                        // card starts a purchase.
                        Modifier.tap { model.buyPlan(plan) }
                    } else Modifier,
                ),
            contentAlignment = Alignment.Center,
        ) {
            // The first matching state sets the label. Being busy outranks awaiting, which
            // outranks a missing plan. For example, plan == null while busyFor(dual = false) is
            // true shows the connecting label, not the loading one.
            val label = when {
                model.busyFor(dual = false) -> "در حال اتصال به درگاه…"
                model.awaitingFor(dual = false) -> "در انتظار تایید پرداخت…"
                plan == null -> "در حال دریافت اطلاعات…"
                else -> "خرید اشتراک و پرداخت آنلاین"
            }
            T(
                text = label,
                style = vz(14.0, FontWeight.ExtraBold, color = if (enabled) Pal.ink else Pal.muted),
                maxLines = 1,
            )
        }
        }
        // Any error for the non-dual purchase is shown under the button or notice, whether or not
        // the card is activated or closed.
        model.buyErrorFor(dual = false)?.let { err ->
            Spacer(Modifier.height(9.dp))
            T(
                text = err,
                style = vz(11.5, color = Pal.red).copy(textAlign = TextAlign.Center),
            )
        }
        // The payment footnote describes paying online, so it is hidden when sales are closed and
        // when the card is in its activated form.
        if (!activated && !closed) {
            Spacer(Modifier.height(9.dp))
            T(
                text = "پرداخت از درگاه امن زرین‌پال. بلافاصله پس از پرداخت، اشتراک فعال می‌شود.",
                style = vz(10.5, color = Pal.muted3, lineHeight = 19.0).copy(textAlign = TextAlign.Center),
            )
        }
    }
}

/**
 * Message shown in place of the buy button when sales are closed. The exact reason "too-early"
 * selects the heading saying the current subscription is still active. Any other reason, including
 * null, selects the heading saying the purchase window has ended.
 */
@Composable
private fun ClosedNotice(message: String?, reason: String?) {
    val isEarly = reason == "too-early"
    val heading = if (isEarly) "اشتراک شما همچنان فعال است" else "زمان تهیه اشتراک به پایان رسیده است"
    // A null or blank message falls back to a fixed default, so the notice body is never empty.
    val text = message?.takeUnless { it.isBlank() }
        ?: "در حال حاضر امکان تهیه اشتراک تازه وجود ندارد. برای اطلاع از زمان بازگشایی، کانال تلگرام نمونه (sample_channel@) را دنبال کنید."
    Column(
        Modifier.fillMaxWidth().padding(vertical = 4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        T(
            text = heading,
            style = vz(13.0, FontWeight.ExtraBold).copy(textAlign = TextAlign.Center),
        )
        Spacer(Modifier.height(8.dp))
        T(
            text = text,
            style = vz(11.5, color = Pal.body, lineHeight = 22.0).copy(textAlign = TextAlign.Center),
        )
    }
}
