package com.lanvinix.marketpulse.v6.portfolio

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.net.FeedItem
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.v6.TgIcon
import com.lanvinix.marketpulse.v6.TgIcons
import com.lanvinix.marketpulse.v6.press

// Padding and gap sizes of the portfolio holdings list, and the composable that draws
// one holding row with its symbol, chips, buy price, profit/loss and expandable details.
// Members used here, declared elsewhere:
//   private fun symbolStyle(): TextStyle
//   private fun beStyle(): TextStyle
//   private fun plStyle(pct: Double?): TextStyle
//   private fun plText(pct: Double?): String
//   private fun beFull(rial: Double): String
//   private fun beShort(rial: Double): String
//   private fun chipsOf(vm: AppViewModel, item: FeedItem): List<Chip>
//   private fun Modifier.holdBox(): Modifier
//   private fun ChipView(chip: Chip, onTap: () -> Unit)
//   private fun holdingMenu(model: AppViewModel, item: FeedItem): Unit
//   private fun HoldingDetails(model: AppViewModel, item: FeedItem)

// The horizontal padding inside the row.
private val BOX_PAD_H = 12.dp
// The vertical padding inside the row.
private val BOX_PAD_V = 10.dp
// The fixed gap reserved between tag chips on the symbol line.
private val CHIP_GAP = 5.dp
// Thin gap separating the left group (symbol + chips) from the buy price and the P/L.
private val GROUP_GAP = 6.dp
// The size of the ⋮ button shown at the far end for the publisher.
private val MORE_SIZE = 22.dp
// The tight gap between the P/L column and the ⋮ button.
private val MORE_GAP = 2.dp

// One holding row: symbol, chips, buy price and profit/loss, with expandable details.
@Composable
private fun HoldingBox(
  vm: AppViewModel, it: FeedItem, g: RowPlan,
  expanded: Boolean, onTap: () -> Unit, onChip: (FeedItem) -> Unit
) {
  val pct = vm.openPercent(it)
  val invalid = it.isInvalidated()
  // A buy price of zero or less counts as missing, so neither buy price line is shown for it.
  val buyRial = it.buyPriceRial?.takeIf { v -> v > 0.0 }
  // Full or short places the buy price on the name line; Below moves it to its own line under the
  // row, so exactly one of the two buy price slots can be visible.
  val fit = g.fitOf(it) // how the buy price fits in the row
  Column(
    Modifier.holdBox()
      .press(onClick = onTap)
      .alpha(if (invalid) 0.62f else 1f)
      .padding(horizontal = BOX_PAD_H, vertical = BOX_PAD_V)
  ) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
      // The left group: the symbol, truncated to leave room, followed by its tag chips.
      Row(
        Modifier.weight(1f),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(CHIP_GAP)
      ) {
        // An invalidated holding shows its symbol struck through.
        T(
          text = it.symbol,
          style = symbolStyle().copy(
            textDecoration = if (invalid) TextDecoration.LineThrough else null
          ),
          modifier = Modifier.weight(1f),
          maxLines = 1,
          overflow = TextOverflow.Ellipsis,
        )
        // Every chip reports the holding itself, not the chip, because the chip lambda is named c
        // and this it is still the FeedItem.
        chipsOf(vm, it).forEach { c -> ChipView(c) { onChip(it) } }
      }
      // The buy price on the same line: full, short, or hidden; hidden while the details are open.
      AnimatedVisibility(
        visible = !expanded && buyRial != null && fit != BeFit.Below,
        enter = fadeIn(tween(220)),
        exit = fadeOut(tween(110))
      ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
          // The gap sits inside the animated block, so it disappears with the buy price instead of
          // leaving a double gap before the P/L.
          Spacer(Modifier.width(GROUP_GAP))
          // The null check stays because the exit animation keeps composing this content after
          // visible turns false. Inside the let, it is the rial amount, not the FeedItem.
          buyRial?.let {
            T(
              text = if (fit == BeFit.Full) beFull(it) else beShort(it),
              style = beStyle(),
              maxLines = 1
            )
          }
        }
      }
      // The P/L in a fixed-width column, aligned to the end, so it stays lined up down the list.
      Spacer(Modifier.width(GROUP_GAP))
      // The width comes from the shared plan, so every row gives the P/L the same column whatever
      // its text length.
      Box(Modifier.width(g.plCol), contentAlignment = Alignment.CenterEnd) {
        T(text = plText(pct), style = plStyle(pct), maxLines = 1)
      }
      // The publisher's ⋮ button, next to the P/L.
      if (vm.isPublisher()) {
        Spacer(Modifier.width(MORE_GAP))
        Box(
          Modifier.size(MORE_SIZE).clip(CircleShape)
            .press(onClick = { holdingMenu(vm, it) }),
          contentAlignment = Alignment.Center
        ) {
          TgIcon(TgIcons.moreVert, tint = Pal.muted3, size = 18.dp)
        }
      }
    }
    // When the buy price does not fit next to the name, it takes its own line under it.
    AnimatedVisibility(
      visible = !expanded && buyRial != null && fit == BeFit.Below,
      enter = expandVertically(tween(220), Alignment.Top) + fadeIn(tween(220)),
      exit = shrinkVertically(tween(220), Alignment.Top) + fadeOut(tween(110))
    ) {
      Column {
        // Separates the under-line buy price from the name line above it.
        Spacer(Modifier.height(4.dp))
        // Checked again for the same reason as the name line copy, since this content also
        // outlives visible during its exit.
        buyRial?.let {
          // Only the full form is used here, and two lines let it wrap instead of being cut.
          T(
            text = beFull(it),
            style = beStyle(),
            maxLines = 2
          )
        }
      }
    }
    // The details expand in the same row.
    AnimatedVisibility(
      visible = expanded,
      enter = expandVertically(tween(220), Alignment.Top) + fadeIn(tween(220)),
      exit = shrinkVertically(tween(220), Alignment.Top) + fadeOut(tween(110))
    ) {
      Column { HoldingDetails(vm, it) }
    }
  }
}
