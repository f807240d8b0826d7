/*
 * Draws one row of the story viewers list: an initial avatar, the viewer's name and the clock time
 * of the view. The list passes only an index, so the class looks the item up in its own items
 * list. That list must hold a StoryViewerRow at every index it is asked to draw.
 */
package com.lanvinix.marketpulse.v6.stories

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.v6.Avatar
import com.lanvinix.marketpulse.v6.AvatarSpec
import com.lanvinix.marketpulse.v6.DateFmt
import com.lanvinix.marketpulse.v6.AvatarColors
import com.lanvinix.marketpulse.v6.tg
import com.lanvinix.marketpulse.v6.tr

class ViewersSheetItemsContent(
    private val items: List<Any?>
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Any other item type at this index throws ClassCastException.
        val row = items[index] as StoryViewerRow
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 9.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A blank name gives the avatar a "?" initial, while the label further on shows a
            // translated placeholder. Masking with 0x7fffffff clears the sign bit, so a negative
            // hash still maps to 0..6. For example, -5 becomes 2147483643, and mod 7 gives 4.
            // AvatarColors therefore needs at least seven entries.
            val name = row.name.ifBlank { "?" }
            // Avatar colour is picked from the user id's hash
            val colorPair = AvatarColors[(row.userId.hashCode() and 0x7fffffff) % 7]

            Avatar(AvatarSpec.Initial(name, colorPair.first, colorPair.second), size = 38.dp)
            Spacer(Modifier.width(12.dp))

            // weight(1f) gives the name the leftover width, so a long name is ellipsized instead
            // of pushing the time off the row.
            T(
                row.name.ifBlank { tr("کاربر", "User") },
                tg(15.5f, color = Color.White),
                modifier = Modifier.weight(1f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )

            // 0x99FFFFFF is white with alpha 0x99, about 60%, which dims the time next to the
            // name.
            T(
                DateFmt.clock(row.viewedAt),
                tg(13f, color = Color(0x99FFFFFF))
            )
        }
    }
}
