package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.ui.components.tap
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.vz

/**
 * Here `selected` does two jobs: it picks the fill and text colours, and it is the flag passed to
 * tap, which the other helpers pass as `enabled`. So an unselected button is greyed out and takes
 * no taps. It defaults to true.
 */
@Composable
private fun EvtBtn(
    label: String,
    color: Color,
    textColor: Color,
    modifier: Modifier = Modifier,
    selected: Boolean = true,
    onClick: () -> Unit,
) {
    // Clip comes before background so the fill follows the rounded corners. Padding comes after
    // tap so the whole padded box responds to taps.
    Box(
        modifier = modifier
            .heightIn(min = 44.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(if (selected) color else Pal.chipOffBg)
            .tap(selected, onClick)
            .padding(horizontal = 13.dp, vertical = 11.dp),
        contentAlignment = Alignment.Center,
    ) {
        T(
            label,
            vz(11.5, FontWeight.ExtraBold, 19.0, if (selected) textColor else Pal.muted2),
        )
    }
}

/**
 * Unlike EvtBtn, `selected` and `enabled` are separate here. A selected choice can be locked, and
 * an unselected one can still be tapped.
 */
@Composable
private fun EvtChoice(label: String, selected: Boolean, color: Color, enabled: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(14.dp)
    Box(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(if (selected) color else Pal.card)
            .border(1.dp, if (selected) color else Pal.border, shape)
            .tap(enabled, onClick)
            .padding(horizontal = 13.dp, vertical = 12.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        T(
            label,
            vz(
                11.5,
                FontWeight.ExtraBold,
                20.0,
                if (selected) Pal.ink else Pal.text,
            ),
        )
    }
}

/**
 * The fill stays Pal.card whatever the state. Only the border colour shows selection.
 */
@Composable
private fun EvtOption(title: String, subtitle: String, selected: Boolean, color: Color, enabled: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(14.dp)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(Pal.card)
            .border(1.dp, if (selected) color else Pal.border, shape)
            .tap(enabled, onClick)
            .padding(horizontal = 12.dp, vertical = 11.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        T(title, vz(11.5, FontWeight.ExtraBold, 19.0, Pal.text))
        Spacer(Modifier.height(4.dp))
        T(subtitle, vz(9.5, lineHeight = 17.0, color = Pal.muted2))
    }
}
