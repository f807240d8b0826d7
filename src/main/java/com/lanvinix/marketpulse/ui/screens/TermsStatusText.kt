/*
 * Shows a one-line terms badge. Its text and color come from two parallel when blocks keyed on the
 * same conditions in the same order.
 */
package com.lanvinix.marketpulse.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.vz

@Composable
internal fun TermsStatusText(vm: AppViewModel) {
    val label = when {
        vm.termsAccepted == null -> "…"
        vm.termsOutdated -> "نسخه تازه"
        vm.termsAccepted == true -> "پذیرفته شد"
        else -> "نپذیرفته"
    }
    // Keep this branch order in step with the label block above. Outdated takes redSoft even when
    // termsAccepted is true, and an explicit false maps to redSoft as well.
    val color = when {
        vm.termsAccepted == null -> Pal.muted3
        vm.termsOutdated -> Pal.redSoft
        vm.termsAccepted == true -> Pal.green
        else -> Pal.redSoft
    }
    T(label, vz(11.5, FontWeight.Bold, color = color), maxLines = 1)
}
