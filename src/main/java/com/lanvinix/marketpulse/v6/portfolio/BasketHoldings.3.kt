package com.lanvinix.marketpulse.v6.portfolio

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.vz
import com.lanvinix.marketpulse.v6.TgIcons
import com.lanvinix.marketpulse.v6.press
import com.lanvinix.marketpulse.v6.TgIcon
import com.lanvinix.marketpulse.v6.tr

@Composable
private fun DetailsToggle(expanded: Boolean, onClick: () -> Unit) {
    // Clipping before press keeps the press feedback inside the rounded shape. Padding after press
    // makes the whole padded row tappable.
    Row(
        modifier =
            Modifier
                .clip(RoundedCornerShape(8.dp))
                .press(onPress = onClick)
                .padding(vertical = 8.dp, horizontal = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        val label =
            if (expanded) {
                tr("اطلاعات کمتر", "Less info")
            } else {
                tr(
                    "اطلاعات بیشتر",
                    "More info"
                )
            }
        T(
            text = label,
            style =
                vz(
                    11.5,
                    FontWeight.SemiBold,
                    color = Pal.muted,
                ).byContent(),
            maxLines = 1,
        )
        Spacer(Modifier.width(2.dp))
        // Turning the arrow 180 degrees makes it point up while expanded and down while collapsed.
        TgIcon(
            TgIcons.keyboardArrowDown,
            size = 16.dp,
            tint = Pal.muted,
            modifier = Modifier.rotate(if (expanded) 180f else 0f),
        )
    }
}

/**
 * A status chip — a non-interactive label (weight / no-basket / invalid) or
 * a tappable padlock (blocked).
 */
@Composable
private fun ChipView(chip: Chip, onClick: () -> Unit) {
    // Invalid and Blocked use the same colours, so the padlock is the only visible difference
    // between them.
    val (bg, fg) =
        when (chip) {
            is Chip.Weight -> Pal.pill to Pal.pillFg
            is Chip.NoBasket -> Pal.inner to Pal.muted2
            is Chip.Invalid -> Pal.redBgWeak to Pal.redSoft
            is Chip.Blocked -> Pal.redBgWeak to Pal.redSoft
        }
    val blocked = chip is Chip.Blocked
    // The modifier order matters. Clipping comes before the background so the fill gets rounded
    // corners. Press is added only for blocked chips, so other chips take no taps. Padding comes
    // after press, so the whole padded chip is the touch area.
    Row(
        modifier =
            Modifier
                .clip(RoundedCornerShape(8.dp))
                .background(bg)
                .then(if (blocked) Modifier.press(onPress = onClick) else Modifier)
                .padding(horizontal = CHIP_PAD_H, vertical = CHIP_PAD_V),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        if (blocked) {
            TgIcon(
                TgIcons.lock,
                size = CHIP_ICON,
                tint = fg
            )
            Spacer(Modifier.width(CHIP_ICON_GAP))
        }
        T(text = chip.text, style = chipStyle(fg), maxLines = 1)
    }
}
