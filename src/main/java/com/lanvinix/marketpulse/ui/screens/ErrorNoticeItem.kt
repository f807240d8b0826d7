/*
 * Renders a lazy-list row in which a full-width Box carries the tap handler. The whole row width
 * is therefore the target for vm.dismissMyHoldingsError(), and err is shown as given.
 */
package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.components.tap
import com.lanvinix.marketpulse.ui.theme.Pal

// Error notice row; tapping it dismisses the holdings error.
class ErrorNoticeItem(
    private val vm: AppViewModel,
    private val err: String,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Box(
            modifier = Modifier.fillMaxWidth().tap { vm.dismissMyHoldingsError() },
            contentAlignment = Alignment.TopStart,
        ) {
            // Notice receives the error text with the red foreground and weak red background from
            // the palette.
            Notice(err, Pal.red, Pal.redBgWeak)
        }
    }
}
