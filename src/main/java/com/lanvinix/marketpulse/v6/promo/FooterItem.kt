/*
 * Lets the Footer section be placed as a lazy list item.
 */
package com.lanvinix.marketpulse.v6.promo

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.FooterItem(data: PromoData) = Footer(data)
