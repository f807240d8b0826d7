package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.lanvinix.marketpulse.ui.components.Pill
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.vz
import com.lanvinix.marketpulse.util.Fa

// A labelled amount in rial, followed by a pill that shows the hit label once the level is
// final and reached, otherwise whether it was passed and how far away it is.
@Composable
private fun LevelRow(
    label: String,
    color: Color,
    tokens: Double,
    price: Double?,
    hit: (Double) -> Boolean,
    hitLabel: String,
    final: Boolean,
    loss: Color,
    lossInk: Color,
) {
    // A reached level gets the loss-coloured hit pill only once it is final; until then it keeps
    // the neutral pill.
    val finalHit = final && price != null && hit(price)
    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        T(label, vz(10.5, FontWeight.Bold, color = color), maxLines = 1)
        // The weighted spacer pushes the amount and pill to the row's far end.
        Spacer(Modifier.weight(1f))
        T(Fa.grp(tokens) + " \u0631\u06cc\u0627\u0644", vz(11.5, FontWeight.ExtraBold), maxLines = 1)
        // With no price, a dash pill is shown and hit is never called.
        if (price == null) {
            Pill("—", size = 10.0)
        } else if (finalHit) {
            Pill(hitLabel, bg = loss, ink = lossInk, weight = FontWeight.Bold, size = 10.0)
        } else {
            // The same price value drives both the hit test and the one-decimal percentage shown.
            Pill(
                (if (hit(price)) "رد شده " else "فاصله ") + Fa.pctInText(Fa.dec1(price)),
                size = 10.0,
            )
        }
    }
}
