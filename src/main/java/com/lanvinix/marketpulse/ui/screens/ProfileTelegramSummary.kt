/*
 * Shows the view model's Telegram summary in one line, coloured by the Telegram state.
 */
package com.lanvinix.marketpulse.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.vz

internal class ProfileTelegramSummary(
    private val vm: AppViewModel,
    private val accent: Color,
) {
@Composable operator fun invoke() {
    // Attention outranks activity: if telegramNeedsAttention and telegramActive are both true, the
    // colour is Pal.redSoft, and the accent is used only when both are false.
    T(text = vm.telegramSummary, style = vz(size = 11.5, weight = FontWeight.Bold, color = if (vm.telegramNeedsAttention) Pal.redSoft else if (vm.telegramActive) Pal.green else accent), maxLines = 1)
}
}
