package com.lanvinix.marketpulse.v6.video

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.v6.tg

/**
 * The bold 15.5sp title shown inside a video bubble, padded 12.dp at the sides
 * and 8.dp on top. Null/blank renders NOTHING, so an untitled video pays no
 * layout height for an empty row.
 */
@Composable
fun VideoBubbleTitle(title: String?) {
    // A whitespace-only title such as "   " trims to empty and also returns early.
    val text = title?.trim()?.takeIf { it.isNotEmpty() } ?: return
    T(
        text,
        tg(15.5f, FontWeight.Bold, lineHeight = 23f),
        Modifier.padding(start = 12.dp, top = 8.dp, end = 12.dp),
    )
}
