package com.lanvinix.marketpulse.v6.settings

import android.content.Context

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.lanvinix.marketpulse.v6.channel.WallPreset

// Renders the wallpaper tile at the given index; tapping it stores that preset.
private fun WallPresetItemContent(
    items: List<Any?>,
    selected: WallPreset,
    ctx: Context,
    nightState: MutableState<Boolean>
): @Composable LazyGridItemScope.(Int) -> Unit = { index ->
    val p = items[index] as WallPreset
    WallTile(
        preset = p,
        night = nightState.value,
        selected = p.id == selected.id,
        onClick = remember(ctx, p) { SetWallpaperAction(ctx, p) },
    )
}
