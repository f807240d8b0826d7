package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.ui.RiskBasket
import com.lanvinix.marketpulse.ui.components.Card
import com.lanvinix.marketpulse.ui.components.CardHeader
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.vz

// Portfolio list item: empty state when the basket has no closed positions
internal class BasketRiskItem(private val basket: RiskBasket) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Card(pad = 16.dp) {
            CardHeader("موقعیت‌های بسته‌شده")
            // The spacer keeps the header and the message 8 dp apart inside the 16 dp padding.
            Spacer(Modifier.height(8.dp))
            // Only the basket label varies in this text, read from the basket given at
            // construction.
            T(
                "در سبد ${basket.label} هنوز معامله بسته‌شده‌ای نیست. معامله‌های بسته سبدهای دیگر در همان سبد دیده می‌شوند.",
                vz(11.5, lineHeight = 21.0, color = Pal.muted2)
            )
        }
    }
}

/** The closed-positions card when none of them is in the basket in view. */
@Composable
internal fun LazyItemScope.ClosedEmptyCard(basket: RiskBasket) = BasketRiskItem(basket)(this)
