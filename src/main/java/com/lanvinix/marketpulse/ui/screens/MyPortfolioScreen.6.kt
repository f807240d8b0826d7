package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.ui.components.Icon
import com.lanvinix.marketpulse.ui.components.tap
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.vz

/**
 * At most one dialog is open at a time. None means no dialog is shown, Add holds the Coinpaprika
 * it was opened for, and Edit holds the existing PortfolioItem.
 */
private sealed interface DialogState {
    data object None : DialogState
    data class Add(val coin: Coinpaprika) : DialogState
    data class Edit(val item: PortfolioItem) : DialogState
}

@Composable
private fun Chip(text: String, bg: Color, fg: Color) {
    // A 99dp corner radius is larger than half the chip's height, and Compose caps it at that
    // half, so the ends are always fully round.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(99.dp))
            .background(bg)
            .padding(horizontal = 9.dp, vertical = 4.dp),
        contentAlignment = Alignment.TopStart,
    ) { T(text, vz(9.5, FontWeight.ExtraBold, color = fg)) }
}

@Composable
private fun TextBtn(text: String, bg: Color, fg: Color, onClick: () -> Unit) {
    // Clip comes before background so the fill follows the rounded corners. Tap comes before
    // padding, so the whole 46dp box responds to a press.
    Box(
        modifier = Modifier
            .height(46.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(bg)
            .tap(onClick = onClick)
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.Center,
    ) { T(text, vz(11.5, FontWeight.ExtraBold, color = fg), maxLines = 1) }
}

@Composable
private fun ActionBtn(iconRes: Int, tint: Color, onClick: () -> Unit) {
    // This button is 46dp high, the same as TextBtn.
    Box(
        modifier = Modifier
            .height(46.dp)
            .width(40.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(Pal.inner)
            .tap(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(iconRes, size = 15.dp, tint = tint)
    }
}

@Composable
private fun Notice(text: String, fg: Color, bg: Color) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(bg)
            .padding(horizontal = 13.dp, vertical = 11.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        T(text, vz(11.0, FontWeight.Bold, 19.0, fg))
    }
}

private val QTY_CHIPS = listOf(0.1, 0.5, 1.0, 2.0, 5.0)
private val AMT_CHIPS = listOf(100.0, 500.0, 1000.0, 5000.0, 10000.0)
