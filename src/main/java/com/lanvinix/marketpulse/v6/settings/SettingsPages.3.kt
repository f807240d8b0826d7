package com.lanvinix.marketpulse.v6.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.v6.V6Prefs
import com.lanvinix.marketpulse.v6.channel.WallpaperCanvas
import com.lanvinix.marketpulse.v6.channel.Wallpapers
import com.lanvinix.marketpulse.v6.channel.datePillColor
import com.lanvinix.marketpulse.v6.tg
import com.lanvinix.marketpulse.v6.tr

// Sample chat over the current wallpaper; bubbles sit on the side chosen in the settings.
@Composable
fun ChatPreview(alert: Boolean = false) {
    // Any value other than "left", including an unset or unknown one, puts the bubbles on the
    // right.
    val leftSide = V6Prefs.bubbleSide == "left"
    Box(Modifier.fillMaxWidth()) {
        // The wallpaper look follows the theme: the argument is true whenever the palette is not
        // light.
        WallpaperCanvas(Wallpapers.current.look(!Pal.isLight), Modifier.matchParentSize())
        // AbsoluteAlignment ignores layout direction, so in a right-to-left locale the bubbles
        // stay on the physical side chosen in settings instead of being mirrored.
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = if (leftSide) AbsoluteAlignment.Left else AbsoluteAlignment.Right,
        ) {
            // The date pill overrides the column's side alignment so it stays centred whichever
            // side the bubbles use.
            Box(
                Modifier.align(Alignment.CenterHorizontally).clip(RoundedCornerShape(12.dp))
                    .background(datePillColor).padding(horizontal = 10.dp, vertical = 3.dp)
            ) { T(tr("امروز", "Today"), tg(13f, FontWeight.Medium, Color.White)) }
            // The alert label is passed only when alert is true; otherwise null, so this bubble
            // shows plain text.
            PreviewBubble(
                tr(
                    "\u0634\u0627\u062e\u0635 \u06a9\u0644 \u0627\u0645\u0631\u0648\u0632 1.2 \u062f\u0631\u0635\u062f \u0628\u0627\u0644\u0627 \u0631\u0641\u062a \u0648 \u0627\u0631\u0632\u0634 \u0645\u0639\u0627\u0645\u0644\u0627\u062a \u062e\u0631\u062f \u0628\u0647 8,450 \u0645\u06cc\u0644\u06cc\u0627\u0631\u062f \u062a\u0648\u0645\u0627\u0646 \u0631\u0633\u06cc\u062f.",
                    "The main index rose 1.2 percent today and retail trade value reached 8,450 billion toman.",
                ),
                "12:40",
                leftSide,
                if (alert) tr("\u0633\u06cc\u06af\u0646\u0627\u0644 \u062e\u0631\u06cc\u062f \u0648\u0645\u0647\u0627\u0646", "Buy signal: Vamahan") else null,
            )
            PreviewBubble(
                tr(
                    "\u0648\u0631\u0648\u062f \u067e\u0648\u0644 \u062d\u0642\u06cc\u0642\u06cc \u0628\u0647 \u06af\u0631\u0648\u0647 \u062e\u0648\u062f\u0631\u0648 \u0627\u062f\u0627\u0645\u0647 \u062f\u0627\u0631\u062f\u061b \u062c\u0632\u0626\u06cc\u0627\u062a \u062f\u0631 \u0648\u06cc\u0633 \u0628\u0639\u062f\u06cc.",
                    "Retail money keeps flowing into the auto group; details in the next voice.",
                ),
                "12:42",
                leftSide,
            )
        }
    }
}
