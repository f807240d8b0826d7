package com.lanvinix.marketpulse.v6.portfolio

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.net.FeedItem
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.vz
import com.lanvinix.marketpulse.util.Fa
import com.lanvinix.marketpulse.v6.BottomMenu
import com.lanvinix.marketpulse.v6.tr
import kotlin.math.abs

// sizing used by the row math
private val BOX_PAD_H: Dp = 12.dp
/**
 * Boxes are stacked with no gap or border. The zero border is still subtracted in the row width,
 * so a nonzero value stays consistent.
 */
private val BOX_GAP: Dp = 0.dp
private val BOX_BORDER: Dp = 0.dp

/** One holdings frame: header with the row count and the details toggle, an
 *  optional note, the cash box and one stacked box per holding.
 *
 *  `amount`/`total` give the cash position and the whole portfolio size; the
 *  cash box is shown only when both are known and `total` is positive.
 */
@Composable
fun BasketHoldings(vm: AppViewModel, holdings: List<FeedItem>,
                   title: String, note: String?, emptyText: String,
                   amount: Double?, total: Double?) {

    val details = BasketView.details
    // Holding whose blocked amount is explained in a bottom sheet.
    var blockedInfo by remember { mutableStateOf<FeedItem?>(null) }

    // Amounts smaller than 1 in magnitude are shown as zero.
    val amount = amount?.let { if (abs(it) < 1.0) 0.0 else it }
    // share is the cash amount as a percent of total, for example 2,500,000 of 10,000,000 gives
    // 25.0. It stays null when either value is missing or total is zero or negative, so there is
    // never a division by zero, and a null share hides both the cash box and its extra row in the
    // count.
    val share: Double? = if (amount != null && total != null && total > 0)
        amount / total * 100.0 else null

    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start) {

        // ── header: title and row count, then the details toggle
        Row(modifier = Modifier.fillMaxWidth().padding(start = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            // title takes the spare width and ellipsizes
            Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                // The title takes the spare width and ellipsizes, so the row count after it is
                // never pushed out.
                T(title, style = vz(13.5, FontWeight.Bold), maxLines = 1,
                    overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                Spacer(Modifier.width(8.dp))
                val rowCount = holdings.size + if (share != null) 1 else 0   // the cash position is a row too
                T(tr("$rowCount ردیف", "$rowCount rows"),
                    style = vz(11.0, FontWeight.Medium, color = Pal.muted2).byContent(),
                    maxLines = 1)
            }
            // all details on / off
            DetailsToggle(expanded = details, onToggle = { BasketView.toggleAll() })
        }
        // optional note under the header
        if (note != null) {
            Spacer(Modifier.height(4.dp))
            T(note,
                style = vz(10.5, lineHeight = 18.0, color = Pal.muted2),
                modifier = Modifier.padding(horizontal = 4.dp))
        }
        Spacer(Modifier.height(8.dp))
        // Capital prompts appear only in details mode, between the header and the boxes.
        if (details) CapitalPrompts(vm, holdings)

        // Each holding/cash row is its own box, stacked: cash box, then each holding box.
        Column(Modifier, verticalArrangement = Arrangement.spacedBy(BOX_GAP),
            horizontalAlignment = Alignment.Start) {

            // ── the cash position, painted first so it always sits at the top of the frame
            if (share != null && amount != null) {
                // Cash open state uses this fixed key in the same map as holding ids, so it must
                // never equal a holding id.
                val cashOpen = BasketView.isOpen("__cash__")
                CashBox(vm, amount, share, cashOpen, onToggle = {
                    BasketView.toggle("__cash__")
                })
            }

            // An empty list still shows the cash box above this message. The row count then
            // includes only cash.
            if (holdings.isEmpty()) {
                Column(modifier = holdBox(Modifier)
                    .padding(horizontal = BOX_PAD_H, vertical = 12.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start) {
                    T(emptyText,
                        style = vz(11.5, lineHeight = 21.0, color = Pal.muted2))
                }
            } else {
                // One measurer for the whole frame, shared by the row plan.
                BoxWithConstraints(Modifier.fillMaxWidth()) {
                    // The measurer is created inside the constraints scope so the plan sees the
                    // actual frame width.
                    val measurer = rememberTextMeasurer(cacheSize = 64)
                    val density = LocalDensity.current
                    // This is the text width inside one box, because the row plan measures against
                    // it. For example, a 360dp frame gives 336dp with 12dp padding on each side.
                    // Changing BOX_PAD_H or BOX_BORDER updates this width without other edits.
                    val rowWidth = maxWidth - BOX_PAD_H * 2 - BOX_BORDER * 2   // inside the box
                    // One plan shared by every holding row.
                    val plan = planRows(vm, holdings, rowWidth, measurer, density)
                    Column(verticalArrangement = Arrangement.spacedBy(BOX_GAP),
                        horizontalAlignment = Alignment.Start) {
                        holdings.forEach { holding ->
                            val holdingOpen = BasketView.isOpen(holding.id)
                            HoldingBox(vm, holding, plan, holdingOpen,
                                onToggle = { BasketView.toggle(holding.id) },
                                onSelect = { selected -> blockedInfo = selected })
                        }
                    }
                }
            }
        }
    }

    // bottom sheet explaining a holding's blocked amount
    blockedInfo?.let { holding ->
        holding.blockedAmountToman?.let { amount ->
            val pkg = Fa.grp(amount)
            // The sheet shows only while a holding is selected and has a blocked amount.
            // Dismissing it clears the selection.
            BottomMenu(tr(
                    "${holding.symbol}: $pkg تومان از این موقعیت در سبد مدیر سهم افزایش " +
                        "سرمایه است و تا آزادسازی قابل فروش نیست. اگر شما هم این نماد " +
                        "را دارید، همین بخش از سهمتان فعلا فروش نمی\u200cرود.",
                    "${holding.symbol}: $pkg toman of this position in the manager's " +
                        "basket comes from a capital increase and cannot be sold until it " +
                        "is released. If you hold this symbol, the same part of your shares " +
                        "cannot be sold yet either."),
                options = listOf(
                    tr("متوجه شدم", "Got it") to {}),
                onDismiss = { blockedInfo = null })
        }
    }
}
