/*
 * Renders PlanPicker with the view model, hint as currentIsDual and goDaily, so negotiated and
 * dual keep PlanPicker's own defaults.
 */
package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.lanvinix.marketpulse.ui.AppViewModel

private class DualLockedPlanPickerOther(private val vm: AppViewModel, private val hint: Boolean, private val goDaily: () -> Unit) {
    @Composable fun invoke(scope: LazyItemScope) { PlanPicker(vm, currentIsDual = hint, goDaily = goDaily) }
}

/** The plan picker below the dual locked layout. */
@Composable
internal fun LazyItemScope.DualLockedScreenPickerBottom(model: AppViewModel, activeTab: Boolean, openDaily: () -> Unit) =
    DualLockedPlanPickerOther(model, activeTab, openDaily).invoke(this)
