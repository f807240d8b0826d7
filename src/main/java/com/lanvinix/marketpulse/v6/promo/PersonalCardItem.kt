/*
 * Places the personal card, built from the given text lines, in a lazy list with 12 dp horizontal
 * and 8 dp vertical padding.
 */
package com.lanvinix.marketpulse.v6.promo

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.PersonalCardItem(lines: List<String>) = PromoPersonalCard(lines, Modifier.padding(horizontal = 12.dp, vertical = 8.dp))
