/*
 * Picks a single plan label from view-model flags and shows it in a muted medium-weight style.
 */
package com.lanvinix.marketpulse.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.vz

@Composable
internal fun PlanLabel(vm: AppViewModel) {
    // Branch order decides the result. isPublisher wins over needsSubscription. A user needing a
    // subscription gets the dailyOnly label only when dailyStatus is non-null with dailyOnly set.
    // Everyone else falls to the VIP label.
    val label = when {
        vm.isPublisher -> "تحلیلگر"
        vm.needsSubscription -> {
            val status = vm.dailyStatus
            if (status != null && status.dailyOnly) "مشترک تحلیل عمیق" else "بدون اشتراک"
        }
        else -> "عضو VIP"
    }
    T(label, vz(11.5, FontWeight.Medium, color = Pal.muted2))
}
