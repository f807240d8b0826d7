/*
 * Draws one thumbnail of the photo strip. It is larger and outlined in white when its index is the
 * pager's current page, and tapping it animates the pager to that index in the given scope.
 */
package com.lanvinix.marketpulse.v6.channel

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.v6.press
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LazyItemScope.PhotoStripItem(
    i: Int, photos: List<ChannelProfileApi.Photo>, pager: PagerState, scope: CoroutineScope,
) {
    val photo = photos[i]
    // Selection follows the pager, so i = 3 is highlighted only while currentPage is 3.
    val selected = i == pager.currentPage
    // Keyed on scope, pager and i. The trailing Unit makes the handler return Unit instead of the
    // launched Job.
    val onClick = remember(scope, pager, i) { { scope.launch { scrollPagerToPage(pager, i) }; Unit } }
    PhotoImage(
        path = photo.path, edgePx = 128,
        modifier = Modifier
            .size(if (selected) 48.dp else 40.dp)
            .clip(RoundedCornerShape(8.dp))
            .then(if (selected) Modifier.border(2.dp, Color.White, RoundedCornerShape(8.dp)) else Modifier)
            .press(onClick = onClick),
    )
}
