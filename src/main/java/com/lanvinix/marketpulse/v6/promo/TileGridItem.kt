/*
 * Places the tile grid in a lazy list with 12 dp horizontal and 4 dp vertical padding.
 */
package com.lanvinix.marketpulse.v6.promo

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.TileGridItem(tiles: List<PromoTile>) = PromoTileGrid(tiles, Modifier.padding(horizontal = 12.dp, vertical = 4.dp))
