/*
 * Renders the shared PlanPicker for the locked daily section with both featured and showDetails
 * switched on.
 */
package com.lanvinix.marketpulse.ui.screens

import androidx.compose.runtime.Composable

import com.lanvinix.marketpulse.ui.AppViewModel

@Composable
internal fun DailyLockedPlanPicker(vm: AppViewModel) {
    PlanPicker(vm, featured = true, showDetails = true)
}
