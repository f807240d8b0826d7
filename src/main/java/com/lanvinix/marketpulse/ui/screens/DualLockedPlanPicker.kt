/*
 * Renders PlanPicker for a lazy list item, using the captured view model, hint flag and goDaily
 * callback.
 */
package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.lanvinix.marketpulse.ui.AppViewModel

internal class DualLockedPlanPicker(private val vm: AppViewModel, private val hint: Boolean, private val goDaily: () -> Unit) {
    /**
     * featured and showDetails are always true here, and hint is passed as liveOnly.
     */
    @Composable fun invoke(scope: LazyItemScope) { PlanPicker(vm, featured = true, showDetails = true, liveOnly = hint, onWatchDaily = goDaily) }
}
