package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
import com.lanvinix.marketpulse.ui.components.Ic
import com.lanvinix.marketpulse.ui.components.Icon
import com.lanvinix.marketpulse.ui.components.tap
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.vz
import com.lanvinix.marketpulse.v6.TgIcon
import com.lanvinix.marketpulse.v6.TgIcons
import com.lanvinix.marketpulse.v6.tr

// The composable that draws one import entry: a tappable row with an icon,
// a title and a hint, followed by a chevron.

@Composable private fun ImportEntry(color: Color, onClick: () -> Unit) {
    // Modifier order matters here. Clipping before the background gives the fill rounded corners,
    // and padding comes last so the background and the tap area both cover the padded space.
    Row(                                    // tappable as a whole
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(12.dp)).background(Pal.inner)
            .tap(onClick = onClick).padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The color parameter only tints this leading icon. The title and hint use fixed palette
        // colors.
        TgIcon(TgIcons.description, color, 20.dp)
        Spacer(Modifier.width(10.dp))
        // Weight 1f gives the text column the leftover width, so long text wraps instead of
        // pushing the chevron off the row.
        Column(Modifier.weight(1f)) {
            T(tr("افزودن از اکسل سامانه دارا", "Add from the Dara Excel file"),
                vz(12.0, FontWeight.ExtraBold, color = Pal.text))
            Spacer(Modifier.height(2.dp))
            T(tr("همه سهم‌هایتان یک‌جا، بی تایپ تک‌تک نماد و تعداد",
                "All your shares at once, no typing each symbol and count"),
                vz(10.0, color = Pal.muted2), maxLines = 2)
        }
        Spacer(Modifier.width(6.dp))
        Icon(Ic.chevron, size = 14.dp, tint = Pal.muted)
    }
}
