package com.lanvinix.marketpulse.v6.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.v6.TgC
import com.lanvinix.marketpulse.v6.tg
import com.lanvinix.marketpulse.v6.tr

// Grid item explaining how light wallpapers behave in night mode.
fun NightHintItem(nightState: MutableState<Boolean>): @Composable LazyGridItemScope.() -> Unit = {
    T(
        if (nightState.value)
            tr(
                "در حالت شب، هر طرح روشن نسخه تیره خودش را دارد تا چشم را نزند.",
                "In night mode every light design shows its own dark version, easy on the eyes.",
            )
        else
            tr(
                "طرح‌های روشن در حالت شب خودکار نسخه تیره خودشان را نشان می‌دهند.",
                "Light designs switch to their own dark version in night mode.",
            ),
        tg(13f, color = TgC.text2, lineHeight = 20f),
        Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
    )
}
