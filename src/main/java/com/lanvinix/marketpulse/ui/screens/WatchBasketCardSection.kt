package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.net.FeedItem
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.RiskBasket
import com.lanvinix.marketpulse.ui.components.Card
import com.lanvinix.marketpulse.ui.components.CardHeader
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.vz

/** Watch card showing the empty-state text for the current basket. */
class WatchBasketCardSection(private val basket: RiskBasket, private val chosen: Boolean, private val allWatch: List<FeedItem>, private val vm: AppViewModel, private val basketsKnown: Boolean) {
    @Composable
    fun Content(scope: LazyItemScope) {
        // Everything shown comes from constructor values, so a changed basket or watch list needs
        // a new instance.
        Card(pad = 16.dp) {
            CardHeader("دیده‌بان")
            Spacer(Modifier.height(9.dp))
            // hasAnyWatch depends only on whether allWatch is non-empty; basketPickerVisible is
            // read from the view model on each recomposition rather than fixed at construction.
            T(
                text = watchEmptyText(
                    basketLabel = basket.label,
                    hasPick = chosen,
                    hasAnyWatch = allWatch.isNotEmpty(),
                    basketPickerVisible = vm.basketPickerVisible,
                    basketsKnown = basketsKnown,
                ),
                style = vz(size = 11.5, lineHeight = 21.0, color = Pal.muted2),
            )
        }
    }
}
