package com.lanvinix.marketpulse.v6.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.v6.RowChevron
import com.lanvinix.marketpulse.v6.accent
import com.lanvinix.marketpulse.v6.profile.telegramSummaryOf

@Composable
private fun RowScope.OursCardTelegramRow(vm: AppViewModel) {
    val summary = telegramSummaryOf(vm)
    // Attention is checked before active, so a state that is both shows RedSoft rather than Green;
    // accent covers neither.
    val color = when {
        vm.telegramNeedsAttention -> Pal.redSoft
        vm.telegramActive -> Pal.green
        else -> accent
    }
    ValueText(summary, color)
    RowChevron()
}
