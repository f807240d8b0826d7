/*
 * Column-scoped composable that shows a GroupNote saying the page was not found, with Persian and
 * English text passed through tr.
 */
package com.lanvinix.marketpulse.v6.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.lanvinix.marketpulse.v6.GroupNote
import com.lanvinix.marketpulse.v6.tr

internal val PageFrameNotFound: @Composable ColumnScope.() -> Unit = {
    GroupNote(tr("این صفحه پیدا نشد.", "This page was not found."))
}
