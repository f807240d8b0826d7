/*
 * Builds a column of fixed-height rows, one per label and count pair, with the count placed after
 * the label. A thin divider, inset from the start, separates neighbouring rows.
 */
package com.lanvinix.marketpulse.v6.channel

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.v6.TgC
import com.lanvinix.marketpulse.v6.tg

internal fun ChatInfoCountsLambda(
  counts: List<Pair<String, Int>>,
): @Composable ColumnScope.() -> Unit = {
  counts.forEachIndexed { i, (lbl, n) ->
    Row(
      Modifier
        .fillMaxWidth()
        .height(50.dp)
        .padding(horizontal = 16.dp),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.Start,
    ) {
      // weight(1f) gives the label all the width the count leaves free, so the count sits at the
      // row's end however long the label is.
      T(
        lbl,
        tg(16f),
        Modifier.weight(1f),
      )
      T(
        n.toString(),
        tg(16f, color = TgC.text2),
      )
    }
    // lastIndex is size minus one, so three pairs get dividers after indices 0 and 1 only. An
    // empty list draws nothing.
    if (i < counts.lastIndex) {
      Box(
        Modifier
          .fillMaxWidth()
          .padding(start = 16.dp)
          .height(0.6.dp)
          .background(TgC.sep),
      )
    }
  }
}
