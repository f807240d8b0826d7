package com.lanvinix.marketpulse.v6.portfolio

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.net.FeedItem
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.RiskBasket
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.vz
import com.lanvinix.marketpulse.v6.L
import com.lanvinix.marketpulse.v6.chats.basketShort
import com.lanvinix.marketpulse.v6.press
import com.lanvinix.marketpulse.v6.tr

private val BOX_PAD_H = 12.dp

/**
 * Shows tappable prompts when share counts can't be computed: one for baskets
 * that have no capital set, and one for holdings without a basket while the
 * overall capital is missing.
 */
@Composable
private fun CapitalPrompts(model: AppViewModel, list: List<FeedItem>) {
    // Holdings that already have an allocation are skipped, even if their basket lacks capital.
    val missingFeed = list.filter { model.allocationFor(it) == null && model.basketCapitalMissing(it) }
    // RiskBasket.None holdings are left to the no-basket check below; distinct names each basket
    // once even when several holdings share it.
    val basketsMissing = missingFeed.map { model.basketOf(it) }.filterNot { it == RiskBasket.None }.distinct()
    // Holdings with a weight but no basket fall back to the overall capital,
    // so they need a prompt of their own when that capital is not set.
    val unassigned = list.any { model.allocationFor(it) == null && model.basketLabelOf(it) == null &&
        (it.weightPercent ?: 0.0) > 0.0 && model.capital == null }
    if (basketsMissing.isNotEmpty()) {
        val names = basketsMissing.joinToString(tr("، ", ", ")) { L.t("سبد ${it.label}", "${basketShort(it)} basket") }
        PromptBox(names, tr("برای این سبد سرمایه\u200cای تعیین نکرده\u200cاید — برای محاسبه تعداد سهم، سرمایه را وارد کنید. بزنید تا باز شود.",
            "No capital is set for this basket. Enter it to see how many shares to buy. Tap to open.")) {
            model.openBasketSettings()
        }
    }
    // Because this uses any, there is at most one no-basket prompt however many holdings qualify;
    // a null weightPercent counts as zero and never triggers it.
    if (unassigned) {
        PromptBox(
            tr("بدون سبد", "No basket"),
            tr("این نمادها پیش از سبدبندی منتشر شده\u200cاند و مبنایشان سرمایه کلی شماست. سرمایه سیگنال\u200cهای بدون سبد را وارد کنید تا تعداد سهم محاسبه شود. بزنید تا باز شود.",
                "These symbols were published before baskets existed and use your overall capital. Enter it to see share counts. Tap to open."),
        ) { model.openCapitalEditor() }
    }
}

@Composable
private fun PromptBox(title: String, text: String, onFix: () -> Unit) {
    Column(
        Modifier.holdBox()
            .press { onFix() }
            .padding(horizontal = BOX_PAD_H, vertical = 9.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        // The title is capped at one line, so a long joined list of basket names is cut off rather
        // than wrapped.
        T(title, vz(10.5, FontWeight.Bold, color = Pal.muted2).byContent(), maxLines = 1)
        Spacer(Modifier.height(3.dp))
        T(text, vz(11.0, lineHeight = 18.0, color = Pal.muted2).byContent())
    }
    // The gap follows every box, including the last, so stacked prompts stay evenly spaced.
    Spacer(Modifier.height(BOX_GAP))
}
