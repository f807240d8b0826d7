/*
 * Adapts ChartCard to a lazy list item, passing the selection's current value and a setter,
 * remembered per state object, that writes back to it.
 */
package com.lanvinix.marketpulse.v6.promo

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun LazyItemScope.ChartCardItem(data: PromoData, basket: PromoBasket, selected: MutableState<String>) =
    ChartCard(data, basket, selected.value, remember(selected) { { value: String -> selected.value = value } })
