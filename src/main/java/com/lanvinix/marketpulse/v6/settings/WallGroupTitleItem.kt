package com.lanvinix.marketpulse.v6.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.v6.accent
import com.lanvinix.marketpulse.v6.channel.WallGroup
import com.lanvinix.marketpulse.v6.tg

// Grid item showing the title of a wallpaper group.
fun WallGroupTitleItem(group: WallGroup): @Composable LazyGridItemScope.() -> Unit = {
    T(
        group.title,
        tg(14f, FontWeight.Bold, accent),
        Modifier.padding(start = 6.dp, top = 12.dp, end = 6.dp, bottom = 2.dp),
    )
}
