/*
 * Draws one selectable forward-target row with an avatar, a single-line title and a round check
 * mark. The row keeps no selection state of its own. It reads membership from picked and, on tap,
 * hands a toggled copy of that set to onPick, so the caller must pass the new set back in for the
 * mark to change. busy is passed negated to press as its enabled flag.
 */
package com.lanvinix.marketpulse.v6.channel

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.v6.Avatar
import com.lanvinix.marketpulse.v6.HSpace
import com.lanvinix.marketpulse.v6.TgC
import com.lanvinix.marketpulse.v6.TgIcon
import com.lanvinix.marketpulse.v6.TgIcons
import com.lanvinix.marketpulse.v6.press
import com.lanvinix.marketpulse.v6.tg

@Composable
internal fun LazyItemScope.forwardTargetItem(
  items: List<ForwardTarget>,
  i: Int,
  picked: Set<String>,
  busy: Boolean,
  accent: Color,
  onPick: (Set<String>) -> Unit,
) {
  val item = items[i]
  val selected = item.id in picked
  // Tapping toggles the id: with picked {"a"}, tapping "a" gives {} and tapping "b" gives {"a",
  // "b"}.
  Row(
    modifier =
      Modifier
        .fillMaxWidth()
        .press(
          enabled = !busy,
          onClick = { onPick(if (selected) picked - item.id else picked + item.id) },
        ).padding(horizontal = 16.dp, vertical = 8.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Avatar(item.avatar, 46.dp)
    HSpace(14.dp)
    // weight(1f) gives the title the leftover width, so a long title ends in an ellipsis instead
    // of pushing the check mark out.
    T(
      item.title,
      tg(16f, FontWeight.SemiBold),
      Modifier.weight(1f),
      maxLines = 1,
      overflow = TextOverflow.Ellipsis,
    )
    HSpace(10.dp)
    // When selected, the circle has an accent fill and border with a white check; otherwise it is
    // transparent with a TgC.text3 border.
    Box(
      Modifier
        .size(24.dp)
        .clip(CircleShape)
        .background(if (selected) accent else Color.Transparent)
        .border(2.dp, if (selected) accent else TgC.text3, CircleShape),
      contentAlignment = Alignment.Center,
    ) {
      if (selected) {
        TgIcon(TgIcons.checkFill, Color.White, 16.dp)
      }
    }
  }
}
