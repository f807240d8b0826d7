/*
 * Renders PlanPicker with the view model, hint as liveOnly and goDaily, so featured and
 * showDetails keep PlanPicker's own defaults.
 */
package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.lanvinix.marketpulse.ui.AppViewModel

internal class DualLockedPlanPickerOther(private val vm: AppViewModel, private val hint: Boolean, private val goDaily: () -> Unit) {
    @Composable fun invoke(scope: LazyItemScope) { PlanPicker(vm, liveOnly = hint, onWatchDaily = goDaily) }
}
