package com.lanvinix.marketpulse.v6.settings

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.v6.TgC
import com.lanvinix.marketpulse.v6.V6Prefs
import com.lanvinix.marketpulse.v6.accent
import com.lanvinix.marketpulse.v6.press
import com.lanvinix.marketpulse.v6.tg
import com.lanvinix.marketpulse.v6.VSpace

// One selectable theme option card: a preview of the mode and its label, highlighted when it is the current mode.
@Composable private fun ThemeCard(mode:String, label:String, modifier:Modifier, onClick:()->Unit) {
  // Selection is an exact string match, so a mode with different spelling or case never
  // highlights.
  val sel = V6Prefs.themeMode == mode; val acc = accent
  Column(press(modifier.clip(RoundedCornerShape(14.dp)), onClick = onClick).padding(4.dp),
    horizontalAlignment = Alignment.CenterHorizontally) {
    // Height is width divided by 1.15, so a card 115dp wide has a 100dp preview.
    Box(Modifier.fillMaxWidth().aspectRatio(1.15f).clip(RoundedCornerShape(12.dp))
      .border(if (sel) 2.dp else 1.dp, if (sel) acc else TgC.sep, RoundedCornerShape(12.dp))) {
      // "auto" previews light on the left half and dark on the right; any mode other than "auto"
      // or "night" falls back to the light preview.
      when (mode) {
        "auto" -> Row(Modifier.fillMaxSize()) { ThemeMini(false, Modifier.weight(1f).fillMaxHeight()); ThemeMini(true, Modifier.weight(1f).fillMaxHeight()) }
        "night" -> ThemeMini(true, Modifier.fillMaxSize())
        else -> ThemeMini(false, Modifier.fillMaxSize())
      }
    }
    VSpace(8.dp)
    // A single line keeps the card height fixed whatever the label length.
    T(label, tg(14f, if (sel) FontWeight.Bold else FontWeight.Normal, if (sel) acc else TgC.text), maxLines = 1)
  }
}
