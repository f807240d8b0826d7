package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.net.SeenStore
import com.lanvinix.marketpulse.ui.components.tap
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.vz

@Suppress("UNUSED_PARAMETER")
private class AllReviewedSlot(private val reviewLeft: Int) {
    /**
     * heuristicAvailable is always false here, whatever reviewLeft is.
     */
    @Composable operator fun invoke(scope: LazyItemScope) { AllReviewedButton(reviewLeft, heuristicAvailable = false) }
}

/**
 * Marks the whole feed as reviewed up to now (raises the reviewed watermark). Shows the
 * [reviewLeft] rows still waiting, with "~" when the count is a [heuristicAvailable] estimate;
 * nothing shows while none are left.
 */
@Composable
private fun AllReviewedButton(reviewLeft: Int, heuristicAvailable: Boolean) {
    if (reviewLeft <= 0) return
    val ctx = LocalContext.current
    T(
        "همه را مرور کردم (${if (heuristicAvailable) "~" else ""}$reviewLeft)",
        vz(12.5, FontWeight.Bold, color = Pal.ink).copy(textAlign = TextAlign.Center),
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Pal.card)
            .tap { SeenStore.markAllReviewed(ctx, System.currentTimeMillis()) }.padding(vertical = 10.dp),
    )
}
