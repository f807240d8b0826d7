package com.lanvinix.marketpulse.v6.tutorials

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.lanvinix.marketpulse.v6.GroupHeader

/** Lazy-list item content showing the header above a tutorial category. */
@Suppress("ktlint:standard:function-naming")
internal fun TutorialGroupHeader(
    title: String,
): @Composable LazyItemScope.() -> Unit = {
    GroupHeader(title)
}
