package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.net.MyHolding
import com.lanvinix.marketpulse.net.netSellRialOf
import com.lanvinix.marketpulse.net.PriceState
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.components.Ic
import com.lanvinix.marketpulse.ui.components.tap
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.ltr
import com.lanvinix.marketpulse.ui.theme.vz
import com.lanvinix.marketpulse.util.Fa
import com.lanvinix.marketpulse.v6.tr
import kotlin.math.floor

/** Gold wash shared by the pending event pill and its note block. */
private val EvtGoldBg = Color(0x1FE6B450)

/** One holding's card: its actions, event chips, price lines and profit or loss banner. */
@Composable
private fun HoldingCard(model: AppViewModel, holding: MyHolding, accentColor: Color) {
    // A closed holding is drawn quieter: the soft border and the muted symbol. Its money
    // lines, profit banner and P&L percent stay; the sell button, the event rows, the
    // price state line and today's P&L drop out.
    val closed = holding.closed
    Column(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Pal.card)
            .border(1.dp, if (closed) Pal.borderSoft else Pal.border, RoundedCornerShape(14.dp))
            .padding(14.dp),
    ) {
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            T(
                holding.symbol,
                vz(14.0, FontWeight.ExtraBold,
                    color = if (closed) Pal.muted else Pal.text),
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            if (closed) {
                Spacer(Modifier.width(7.dp))
                Chip("فروخته شده", Pal.inner, Pal.muted)
            }
            // The weighted spacer pushes the action buttons to the row's far end, after the symbol
            // and any sold chip.
            Spacer(Modifier.weight(1f))
            if (!closed) {
                TextBtn("فروش", accentColor, Pal.ink) { model.openSellSheet(holding) }
                Spacer(Modifier.width(6.dp))
            }
            // Edit and delete stay available on a closed card. Only the sell button is withheld.
            TextBtn("ویرایش", Pal.inner, Pal.body) { model.openMyHoldingEditor(holding) }
            Spacer(Modifier.width(6.dp))
            ActionBtn(Ic.delete, Pal.red) { model.askDeleteMyHolding(holding) }
        }
        // ── Corporate-action event ──────────────────────────────────────────────
        // Event chips stay off a closed card.
        val event = if (closed) null else model.holdingEventOf(holding.symbol)
        // A pending event id alone is enough to show the chip, even before the event detail has
        // loaded.
        val hasEvent = !closed && (holding.pendingEventId != null || event != null)
        // Branch order sets precedence, and only one chip shows: a pending event outranks a
        // just-applied one, which outranks a rejected one.
        when {
            // Checked first, so a closed card never asks the model whether an event was applied or
            // rejected.
            closed -> Unit
            hasEvent -> {
                Spacer(Modifier.height(8.dp))
                // Opens the event only once its detail is loaded (event != null);
                // until then the tap is inert.
                Box(
                    Modifier.tap(enabled = event != null) {
                        event?.let(model::openHoldingEvent)
                    },
                ) {
                    Chip("در انتظار تایید شما", EvtGoldBg, Pal.text)
                }
            }
            model.holdingEventJustApplied(holding.symbol) -> {
                Spacer(Modifier.height(8.dp))
                Chip("عددها اصلاح شد", Pal.greenBgWeak, Pal.green)
            }
            model.holdingEventRejected(holding.symbol) -> {
                Spacer(Modifier.height(8.dp))
                Chip("رویداد رد شد", Pal.inner, Pal.muted2)
            }
        }
        // While an event awaits the user's choice and no value is known, say why the
        // profit or loss is not shown.
        if (!closed && holding.pendingEventId != null && holding.valueToman == null) {
            // This note and the price-state label below are exclusive. While an event is pending
            // and no value is known, the note replaces the label.
            Spacer(Modifier.height(8.dp))
            Box(
                Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(EvtGoldBg)
                    .padding(horizontal = 10.dp, vertical = 7.dp),
            ) {
                T(
                    "تا تایید نوع افزایش سرمایه، سود و زیان این نماد نشان داده نمی‌شود",
                    vz(10.0, FontWeight.Bold, 17.0, Pal.body),
                )
            }
        } else if (!closed && holding.priceState != PriceState.Live &&
            holding.priceStateLabel.isNotBlank()
        ) {
            // Shown only for a non-live price with a non-blank label, so a live price adds no line
            // here.
            Spacer(Modifier.height(7.dp))
            T(
                holding.priceStateLabel,
                vz(10.0, FontWeight.Bold, 17.0, Pal.muted2),
            )
        }
        Spacer(Modifier.height(11.dp))
        // The quantity is formatted by fmtQty before digit conversion, and the unit is shares.
        Line("تعداد", Fa.d(fmtQty(holding.quantity)), Pal.body, unit = "سهم")
        Spacer(Modifier.height(7.dp))
        // Break-even in rial: the effective buy price when positive, else the buy price.
        val breakevenPrice = holding.effBuyPrice?.let { if (it > 0) it else holding.buyPrice } ?: holding.buyPrice
        Line("قیمت سر به سر", Fa.breakeven(breakevenPrice), Pal.body, unit = "ریال")
        Spacer(Modifier.height(7.dp))
        Line("پول داده‌شده", Fa.money(holding.costToman), Pal.body, unit = "تومان")
        if (closed) {
            // Net sell price after the sell fee; the gross price when no net can be computed.
            Spacer(Modifier.height(7.dp))
            val sellPrice = holding.sellPrice
            val netSell = if (sellPrice != null) {
                netSellRialOf(holding.quantity, sellPrice, holding.sellFeeResolved) ?: sellPrice
            } else {
                // With no sell price recorded, the net sell line shows zero.
                0.0
            }
            // The small epsilon keeps a value that floating-point arithmetic leaves just below a
            // whole rial from losing one; for example, 12999.9999999 becomes 13000 rather than
            // 12999. Any real fraction is truncated, so 12345.7 shows as 12345.
            Line(tr("قیمت خالص فروش", "Net sell price"), Fa.grp(floor(netSell + 1e-6)), Pal.body, unit = tr("ریال", "rial"))
        } else if (holding.price != null) {
            Spacer(Modifier.height(7.dp))
            // Labelled by whether the price is live or only the last recorded one.
            val priceLabel = if (holding.priceState == PriceState.Live) "قیمت امروز" else "آخرین قیمت ثبت‌شده"
            Line(priceLabel, Fa.money(holding.price), Pal.body, unit = "ریال")
        }
        if (holding.valueToman != null) {
            Spacer(Modifier.height(7.dp))
            // For a closed holding the same value is the money returned from the sale, so only the
            // label changes.
            Line(if (closed) "پول برگشتی" else "ارزش امروز", Fa.money(holding.valueToman), Pal.text, unit = "تومان")
        }
        // Profit or loss banner: running for an open holding, realized for a closed one.
        if (holding.plToman != null) {
            Spacer(Modifier.height(9.dp))
            Box(
                Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(if (holding.plToman >= 0) Pal.greenBgWeak else Pal.redBgWeak)
                    .padding(horizontal = 11.dp, vertical = 9.dp),
            ) {
                Row(
                    Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    T(
                        if (closed) "سود / زیان این معامله" else "سود / زیان",
                        vz(11.0, FontWeight.Bold, color = Pal.muted),
                        Modifier.weight(1f),
                    )
                    Spacer(Modifier.width(6.dp))
                    // Signed amounts are pinned LTR.
                    T(
                        Fa.signedMoney(holding.plToman),
                        ltr(vz(12.5, FontWeight.ExtraBold, color = plColor(holding.plToman))),
                        maxLines = 1,
                    )
                    Spacer(Modifier.width(4.dp))
                    T("تومان", vz(12.5, FontWeight.ExtraBold, color = plColor(holding.plToman)), maxLines = 1)
                    if (holding.plPercent != null) {
                        Spacer(Modifier.width(7.dp))
                        // The percent takes its colour from the toman amount's sign, not its own,
                        // so the banner row is one colour.
                        T(
                            Fa.pcSite(holding.plPercent),
                            ltr(vz(11.5, FontWeight.ExtraBold, color = plColor(holding.plToman))),
                            maxLines = 1,
                        )
                    }
                }
            }
        }
        // Today's profit or loss, open holdings only.
        if (!closed && holding.todayPlToman != null && holding.todayPlToman != 0.0) {
            // A zero amount for today is skipped by the check above, so a flat day adds no line.
            Spacer(Modifier.height(7.dp))
            Line("سود / زیان امروز", Fa.signedMoney(holding.todayPlToman), plColor(holding.todayPlToman), top = true, unit = "تومان")
        }
        if (!holding.note.isNullOrBlank()) {
            Spacer(Modifier.height(10.dp))
            T(holding.note, vz(11.0, lineHeight = 20.0, color = Pal.muted))
        }
        // Why the quantity or break-even last changed, in one plain line.
        holding.lastEventNote?.takeIf { it.isNotBlank() }?.let { note ->
            Spacer(Modifier.height(8.dp))
            T(
                note,
                vz(10.0, FontWeight.Bold, 18.0, Pal.muted2),
            )
        }
    }
}
