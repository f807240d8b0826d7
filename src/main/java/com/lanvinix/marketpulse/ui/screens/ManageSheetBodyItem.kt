/*
 * Picks the manage sheet body for the selected feed row. With no row it draws nothing; otherwise
 * it shows a delete confirmation, the limits view, or the options list.
 */
package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.DeleteTarget
import com.lanvinix.marketpulse.ui.FeedRow

internal class ManageSheetBodyItem(
    private val shownRow: FeedRow?,
    private val shownTarget: DeleteTarget?,
    private val vm: AppViewModel,
    private val shownLimits: Boolean,
    private val shownPicking: Boolean,
    private val onPickDocs: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        shownRow?.let { row ->
            when {
                // A pending delete target outranks shownLimits, so confirmation shows even when
                // both are set. Options appear only when neither applies.
                shownTarget != null -> ConfirmBody(vm, shownTarget)
                shownLimits -> LimitsBody(vm, row)
                else -> OptionsBody(vm, row, shownPicking, onPickDocs)
            }
        }
    }
}
