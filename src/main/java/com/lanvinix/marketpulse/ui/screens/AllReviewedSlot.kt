package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Suppress("UNUSED_PARAMETER")
private class AllReviewedSlot(private val reviewLeft: Int) {
    /**
     * heuristicAvailable is always false here, whatever reviewLeft is.
     */
    @Composable operator fun invoke(scope: LazyItemScope) { AllReviewedButton(reviewLeft, heuristicAvailable = false) }
}
