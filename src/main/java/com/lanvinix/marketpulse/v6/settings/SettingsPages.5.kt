package com.lanvinix.marketpulse.v6.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.v6.channel.WallpaperCanvas
import com.lanvinix.marketpulse.v6.channel.Wallpapers

// ============================================
// THEME MINIATURE
// ============================================
@Composable
private fun ThemeMini(dark: Boolean, modifier: Modifier) {
    val leftColor = if (dark) Color(0xFF232E3B) else Color.White
    val rightColor = Color(if (dark) 0xFF2B5278 else 0xFFEFFFDE)
    Box(modifier) {
        // Drawn first so the bubbles paint over it, and matchParentSize makes it follow the Box's
        // size without changing it.
        WallpaperCanvas(Wallpapers.current.look(dark), Modifier.matchParentSize(), 0.4f)
        Column(
            Modifier.fillMaxSize().padding(horizontal = 7.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // AbsoluteAlignment ignores layout direction, so incoming bubbles stay left and
            // outgoing ones right even in right-to-left locales. The 5dp corner radius is half the
            // 10dp height, which makes the ends fully round.
            Box(
                Modifier.align(AbsoluteAlignment.Left).fillMaxWidth(0.75f).height(10.dp)
                    .clip(RoundedCornerShape(5.dp)).background(leftColor)
            )
            // Width fractions apply to the space left after the 7dp side padding.
            Box(
                Modifier.align(AbsoluteAlignment.Right).fillMaxWidth(0.6f).height(10.dp)
                    .clip(RoundedCornerShape(5.dp)).background(rightColor)
            )
            Box(
                Modifier.align(AbsoluteAlignment.Left).fillMaxWidth(0.5f).height(10.dp)
                    .clip(RoundedCornerShape(5.dp)).background(leftColor)
            )
        }
    }
}
