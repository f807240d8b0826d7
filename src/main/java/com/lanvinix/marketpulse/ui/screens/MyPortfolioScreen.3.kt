package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.net.MyHoldingsSummary
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.components.Ic
import com.lanvinix.marketpulse.ui.components.Icon
import com.lanvinix.marketpulse.ui.components.tap
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.vz
import com.lanvinix.marketpulse.util.Fa
import com.lanvinix.marketpulse.util.Jalali

// پس‌زمینهٔ طلایی کم‌رنگ برای نشان رویدادهای بررسی‌نشده
private val EvtGoldBg = Color(0x1FE6B450)

/**
 * Card header plus totals. A null summary shows only a placeholder line. showAdd controls whether
 * the add button appears beside refresh.
 */
@Composable
private fun SummaryCard(
    summary: MyHoldingsSummary?,
    model: AppViewModel,
    accent: Color,
    showAdd: Boolean = false
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Pal.card)
            .border(1.dp, Pal.border, RoundedCornerShape(14.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            T(
                "\u062e\u0631\u06cc\u062f \u0645\u0646",
                vz(14.0, FontWeight.ExtraBold)
            )
            // Weighted spacer pushes the optional add button and the refresh box to the far end of
            // the header row.
            Spacer(modifier = Modifier.weight(1f))
            if (showAdd) {
                Row(
                    modifier = Modifier
                        .height(34.dp)
                        .clip(RoundedCornerShape(99.dp))
                        .background(accent)
                        .tap { model.openMyHoldingEditor(null) }
                        .padding(horizontal = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(Ic.add, size = 15.dp, tint = Pal.ink)
                    T(
                        "\u0627\u0641\u0632\u0648\u062f\u0646 \u0633\u0647\u0645",
                        vz(11.5, FontWeight.ExtraBold, color = Pal.ink),
                        maxLines = 1
                    )
                }
                Spacer(modifier = Modifier.width(8.dp))
            }
            // Refresh is disabled while a load is running, so repeated taps cannot start
            // overlapping loads.
            Box(
                modifier = Modifier
                    .size(34.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(Pal.inner)
                    .tap(enabled = (!model.myHoldingsLoading)) { model.loadMyHoldings(true) },
                contentAlignment = Alignment.Center,
                propagateMinConstraints = false
            ) {
                // The accent tint while loading is the button's only progress cue; there is no
                // spinner.
                Icon(Ic.refresh, size = 16.dp, tint = if (model.myHoldingsLoading) accent else Pal.muted)
            }
        }
        Spacer(modifier = Modifier.height(4.dp))
        T(
            "\u0633\u0647\u0645\u200c\u0647\u0627\u06cc\u06cc \u06a9\u0647 \u0647\u0645\u06cc\u0646 \u062d\u0627\u0644\u0627 \u062f\u0631 \u067e\u0648\u0631\u062a\u0641\u0648\u06cc \u0648\u0627\u0642\u0639\u06cc \u062e\u0648\u062f\u062a\u0627\u0646 \u062f\u0627\u0631\u06cc\u062f \u0627\u06cc\u0646\u200c\u062c\u0627 \u0648\u0627\u0631\u062f \u06a9\u0646\u06cc\u062f \u2014 \u0686\u0647 \u062e\u0648\u062f\u062a\u0627\u0646 \u062e\u0631\u06cc\u062f\u0647 \u0628\u0627\u0634\u06cc\u062f\u060c \u0686\u0647 \u0627\u0632 \u0633\u0628\u062f\u0647\u0627\u06cc \u0686\u0634\u0645 \u0639\u0642\u0627\u0628. \u0628\u0627 \u0648\u0627\u0631\u062f \u06a9\u0631\u062f\u0646 \u0647\u0645\u0647\u060c \u0633\u0648\u062f \u0648 \u0632\u06cc\u0627\u0646 \u06a9\u0644 \u062f\u0627\u0631\u0627\u06cc\u06cc\u200c\u062a\u0627\u0646 \u0631\u0627 \u06cc\u06a9\u200c\u062c\u0627 \u0645\u06cc\u200c\u0628\u06cc\u0646\u06cc\u062f.",
            vz(10.5, lineHeight = 18.0, color = Pal.muted2)
        )
        Spacer(modifier = Modifier.height(10.dp))
        ImportEntry(accent) { model.myImport.show() }
        val evtPending = model.myHoldingEventPendingCount
        // The chip is drawn only for a positive count. Tapping it toggles the events list rather
        // than navigating away.
        if (evtPending > 0) {
            Spacer(modifier = Modifier.height(11.dp))
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(99.dp))
                    .background(EvtGoldBg)
                    .tap { model.toggleHoldingEventsList() }
                    .padding(horizontal = 11.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                T(
                    tpl(
                        "{n} \u0631\u0648\u06cc\u062f\u0627\u062f \u0628\u0631\u0631\u0633\u06cc\u200c\u0646\u0634\u062f\u0647",
                        "n" to Fa.d(evtPending)
                    ),
                    vz(10.0, FontWeight.ExtraBold, color = Pal.text),
                    maxLines = 1
                )
                Icon(Ic.chevron, size = 12.dp, tint = Pal.muted)
            }
        }
        // The same dash serves as the idle placeholder for a null summary and as the value when
        // today's P/L can't be shown.
        val todayText = "\u2014"
        val notScraped = "\u062f\u0631 \u062d\u0627\u0644 \u062f\u0631\u06cc\u0627\u0641\u062a\u2026"
        // With no summary yet, the text depends only on the loading flag: the fetching text while
        // loading, otherwise the dash.
        if (summary == null) {
            Spacer(modifier = Modifier.height(14.dp))
            T(
                if (model.myHoldingsLoading) notScraped else todayText,
                vz(12.0, FontWeight.Bold, color = Pal.muted2)
            )
        } else {
            Spacer(modifier = Modifier.height(14.dp))
            val marketInfo = model.myHoldingsMarket
            // Comparing with true treats a null market object as unlocked, so missing market info
            // still shows the full value grid.
            if (marketInfo?.pricesLocked == true) {
                // قیمت‌های بازار قفل است: فقط پول داده‌شده، تعداد نماد و سود محقق‌شده
                Line(
                    "\u067e\u0648\u0644 \u062f\u0627\u062f\u0647\u200c\u0634\u062f\u0647 (\u0645\u0648\u0642\u0639\u06cc\u062a\u200c\u0647\u0627\u06cc \u0628\u0627\u0632)",
                    Fa.money(summary.costOpenToman),
                    Pal.text,
                    suffix = "\u062a\u0648\u0645\u0627\u0646"
                )
                Spacer(modifier = Modifier.height(9.dp))
                Line(
                    "\u062a\u0639\u062f\u0627\u062f \u0646\u0645\u0627\u062f",
                    Fa.d(summary.symbolCount),
                    Pal.text
                )
                if (summary.closedCount > 0) {
                    Spacer(modifier = Modifier.height(9.dp))
                    Line(
                        "\u0633\u0648\u062f \u0645\u062d\u0642\u0642\u200c\u0634\u062f\u0647 (\u0641\u0631\u0648\u062e\u062a\u0647\u200c\u0647\u0627)",
                        Fa.signedMoney(summary.realizedToman),
                        plColor(summary.realizedToman),
                        bold = true,
                        suffix = "\u062a\u0648\u0645\u0627\u0646"
                    )
                }
            } else {
                // موقعیت باز هست ولی درصد سود/زیان باز نیامده: قیمت‌ها در دسترس نیست
                val feePrice = if (summary.openCount > 0 && summary.unrealizedPercent == null)
                    "\u0642\u06cc\u0645\u062a\u200c\u0647\u0627 \u062f\u0631 \u062f\u0633\u062a\u0631\u0633 \u0646\u06cc\u0633\u062a" else null
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    Cell(
                        modifier = Modifier.weight(1f),
                        label = "\u0627\u0631\u0632\u0634 \u0627\u0645\u0631\u0648\u0632",
                        value = Fa.money(summary.valueOpenToman),
                        suffix = "\u062a\u0648\u0645\u0627\u0646",
                        color = Pal.text
                    )
                    // When feePrice is set, the value becomes a dash and the suffix carries the
                    // unavailable text in place of the currency. The colour and percent are
                    // dropped with it. With openCount 0, a null percent does not trigger this.
                    Cell(
                        modifier = Modifier.weight(1f),
                        label = "\u0633\u0648\u062f / \u0632\u06cc\u0627\u0646 \u0628\u0627\u0632",
                        value = if (feePrice == null) Fa.signedMoney(summary.unrealizedToman) else "\u2014",
                        suffix = feePrice ?: "\u062a\u0648\u0645\u0627\u0646",
                        color = if (feePrice == null) plColor(summary.unrealizedToman) else Pal.muted2,
                        percent = if (feePrice == null) summary.unrealizedPercent?.let { Fa.pcSite(it) } else null
                    )
                }
                Spacer(modifier = Modifier.height(10.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Today counts as known if any holding was measured today or the P/L is
                    // nonzero. For example, todayMeasured 0 with todayPlToman 0.0 shows the dash,
                    // not a zero amount.
                    val hasToday = summary.todayMeasured > 0 || summary.todayPlToman != 0.0
                    // The percent is attached only when the total today amount equals the
                    // open-position amount exactly (Double equality). It is hidden whenever the
                    // two differ, so the percent never sits beside a figure it doesn't match.
                    Cell(
                        modifier = Modifier.weight(1f),
                        label = "\u0633\u0648\u062f / \u0632\u06cc\u0627\u0646 \u0627\u0645\u0631\u0648\u0632",
                        value = if (hasToday) Fa.signedMoney(summary.todayPlToman) else todayText,
                        suffix = if (hasToday) "\u062a\u0648\u0645\u0627\u0646" else "\u0627\u0645\u0631\u0648\u0632 \u0642\u0627\u0628\u0644 \u0645\u062d\u0627\u0633\u0628\u0647 \u0646\u0628\u0648\u062f",
                        color = if (hasToday) plColor(summary.todayPlToman) else Pal.muted2,
                        percent = if (hasToday && summary.todayPlToman == summary.todayPlOpenToman) summary.todayPlPercent?.let { Fa.pcSite(it) } else null
                    )
                    Cell(
                        modifier = Modifier.weight(1f),
                        label = "\u067e\u0648\u0644 \u062f\u0627\u062f\u0647\u200c\u0634\u062f\u0647",
                        value = Fa.money(summary.costOpenToman),
                        suffix = "\u062a\u0648\u0645\u0627\u0646",
                        color = Pal.text
                    )
                }
                // Realized P/L appears only once something has been sold. With zero closed
                // positions this line and the total line below are both omitted.
                if (summary.closedCount > 0) {
                    Spacer(modifier = Modifier.height(12.dp))
                    Line(
                        "\u0633\u0648\u062f \u0645\u062d\u0642\u0642\u200c\u0634\u062f\u0647 (\u0641\u0631\u0648\u062e\u062a\u0647\u200c\u0647\u0627)",
                        Fa.signedMoney(summary.realizedToman),
                        plColor(summary.realizedToman),
                        bold = true,
                        suffix = "\u062a\u0648\u0645\u0627\u0646"
                    )
                }
                if (summary.closedCount > 0) {
                    Spacer(modifier = Modifier.height(7.dp))
                    Line(
                        "\u0633\u0648\u062f / \u0632\u06cc\u0627\u0646 \u06a9\u0644",
                        Fa.signedMoney(summary.totalPlToman),
                        plColor(summary.totalPlToman),
                        bold = true,
                        suffix = "\u062a\u0648\u0645\u0627\u0646"
                    )
                }
                // Either or both notes may apply. They are built as a list so a single note has no
                // separator, and two are joined by a middle dot.
                if (summary.missingPrice > 0 || summary.haltedToday > 0) {
                    Spacer(modifier = Modifier.height(10.dp))
                    val notes = mutableListOf<String>()
                    if (summary.missingPrice > 0) {
                        notes.add(Fa.d(summary.missingPrice) + " \u0646\u0645\u0627\u062f \u0642\u06cc\u0645\u062a \u0646\u062f\u0627\u0631\u062f")
                    }
                    if (summary.haltedToday > 0) {
                        notes.add(Fa.d(summary.haltedToday) + " \u0646\u0645\u0627\u062f \u0627\u0645\u0631\u0648\u0632 \u0645\u0639\u0627\u0645\u0644\u0647 \u0646\u0634\u062f\u0647")
                    }
                    T(
                        notes.joinToString(" \u00b7 "),
                        vz(10.0, FontWeight.Bold, color = Pal.muted2)
                    )
                }
            }
            // زمان آخرین به‌روزرسانی این ارقام
            val marketAsOf = model.myHoldingsMarket?.asOf
            // A null or blank asOf skips parsing. In either case the update line is hidden.
            val portfolioUpdatedEpochMs = marketAsOf?.takeIf { it.isNotBlank() }?.let {
                Jalali.epochOfIso(it)
            }
            if (portfolioUpdatedEpochMs != null) {
                Spacer(modifier = Modifier.height(10.dp))
                T(
                    "\u0628\u0647\u200c\u0631\u0648\u0632\u0631\u0633\u0627\u0646\u06cc: " + Jalali.clockOf(portfolioUpdatedEpochMs),
                    vz(9.5, FontWeight.Bold, color = Pal.muted3)
                )
            }
            Spacer(modifier = Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                // The open count chip is always shown, even at zero. The closed chip appears only
                // when the count is positive.
                Chip(Fa.d(summary.openCount) + " \u0628\u0627\u0632", Pal.inner, Pal.muted)
                if (summary.closedCount > 0) {
                    Chip(Fa.d(summary.closedCount) + " \u0641\u0631\u0648\u062e\u062a\u0647", Pal.inner, Pal.muted)
                }
                // Up/down chips follow the same rule as the grid: hidden when prices are locked,
                // and a null market counts as unlocked. Each chip appears only for a nonzero
                // count.
                if (marketInfo?.pricesLocked != true && summary.upToday + summary.downToday > 0) {
                    if (summary.upToday > 0) Chip(Fa.d(summary.upToday) + " \u0645\u062b\u0628\u062a", Pal.greenBgWeak, Pal.green)
                    if (summary.downToday > 0) Chip(Fa.d(summary.downToday) + " \u0645\u0646\u0641\u06cc", Pal.redBgWeak, Pal.red)
                }
            }
        }
    }
}
