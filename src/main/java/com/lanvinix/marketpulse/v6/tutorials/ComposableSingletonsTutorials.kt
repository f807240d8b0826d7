/*
 * Holds three shared composable lambdas with a LazyItemScope receiver, so each can be passed as
 * the content of a lazy list item: a small gap, a centered hint line and a bottom spacer.
 */
package com.lanvinix.marketpulse.v6.tutorials

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.v6.TgC
import com.lanvinix.marketpulse.v6.VSpace
import com.lanvinix.marketpulse.v6.tg
import com.lanvinix.marketpulse.v6.tr

internal val tutorialSpacer: @Composable LazyItemScope.() -> Unit = { 
    VSpace(4.dp)
}

/**
 * tr is given a Persian and an English string, and copy layers centered alignment onto the tg
 * style.
 */
internal val tapTutorialHint: @Composable LazyItemScope.() -> Unit = {
    T(
        text = tr("برای دیدن هر آموزش رویش بزنید.", "Tap a tutorial to watch it."),
        style = tg(13f, color = TgC.text3, lineHeight = 20f).copy(textAlign = TextAlign.Center),
        modifier = Modifier.fillMaxWidth().padding(start = 24.dp, top = 14.dp, end = 24.dp),
    )
}

/**
 * The navigation bar inset is applied before the fixed height, so the spacer's total height is
 * that inset plus 28dp.
 */
internal val navigationBarSpacer: @Composable LazyItemScope.() -> Unit = {
    Spacer(
        Modifier
            .navigationBarsPadding()
            .height(28.dp)
    )
}
