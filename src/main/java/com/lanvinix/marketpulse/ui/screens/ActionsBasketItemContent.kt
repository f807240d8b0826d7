package com.lanvinix.marketpulse.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.lanvinix.marketpulse.net.SeenStore
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.RiskBasket
import com.lanvinix.marketpulse.ui.components.Ic
import com.lanvinix.marketpulse.ui.components.Icon
import com.lanvinix.marketpulse.ui.components.tap
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.vz
import com.lanvinix.marketpulse.util.Fa

/** Item content of the basket list in [ActionsBasketPicker]. */
private class ActionsBasketItemContent(
    private val items: List<RiskBasket>,
    private val vm: AppViewModel,
    private val context: Context,
) : @Composable LazyItemScope.(Int) -> Unit {
    /**
     * Builds one basket row: title, capital line, an optional status marker and a chevron.
     */
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie in 0 until items.size; List.get throws outside that range.
        val bk = items[index]
        // Rows of this basket that are fresh and not yet marked done.
        val queueRows = actionRowsOfBasket(vm, bk)
        // A row counts only if it is both not done and fresh, so a stale row that is not done adds
        // nothing to the badge.
        val freshCount = queueRows.count { !SeenStore.isDone(context, it.doneKey) && it.isFresh() }
        // A null capital drives both the fallback text and its red color below.
        val cap = vm.capitalOfBasket(bk)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(20.dp))
                .background(Pal.card)
                .border(1.dp, Pal.border, RoundedCornerShape(20.dp))
                .tap { vm.pickActionsBasket(bk) }
                .padding(horizontal = 16.dp, vertical = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // weight(1f) gives the text the leftover width, so the badge and chevron keep their
            // fixed sizes.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                T("\u0633\u0628\u062f ${bk.label}", vz(14.0, FontWeight.ExtraBold), maxLines = 1)
                Spacer(Modifier.height(4.dp))
                // Without saved capital, show a loading hint or a notice instead of a blank line.
                T(
                    if (cap != null) "\u0633\u0631\u0645\u0627\u06cc\u0647: ${Fa.grp(cap)} \u062a\u0648\u0645\u0627\u0646"
                    else if (!vm.basketsLoaded) "\u0686\u0646\u062f \u0644\u062d\u0638\u0647\u2026"
                    else "\u0633\u0631\u0645\u0627\u06cc\u0647\u200c\u0627\u06cc \u0648\u0627\u0631\u062f \u0646\u06a9\u0631\u062f\u0647\u200c\u0627\u06cc\u062f \u2014 \u062a\u0639\u062f\u0627\u062f \u0633\u0647\u0645 \u062d\u0633\u0627\u0628 \u0646\u0645\u06cc\u200c\u0634\u0648\u062f",
                    vz(
                        10.5,
                        lineHeight = 17.0,
                        color = if (cap == null && vm.basketsLoaded) Pal.redSoft else Pal.muted2,
                    ),
                    maxLines = 2,
                )
            }
            // The badge takes priority over the check mark. An empty basket, or one whose only
            // undone rows are stale, shows neither.
            if (freshCount > 0) {
                Box(
                    modifier = Modifier
                        .size(26.dp)
                        .clip(CircleShape)
                        .background(Pal.red),
                    contentAlignment = Alignment.Center,
                ) {
                    // Kept to one line so the count stays inside the 26 dp circle.
                    T(
                        Fa.d(freshCount),
                        vz(11.5, FontWeight.ExtraBold, color = Pal.ink),
                        maxLines = 1,
                    )
                }
            } else if (queueRows.isNotEmpty() && queueRows.all { SeenStore.isDone(context, it.doneKey) }) {
                // Actions exist but every one is already done.
                Icon(Ic.check, size = 18.dp, tint = Pal.green)
            }
            // The chevron is drawn in every state, after any badge or check.
            Icon(Ic.chevron, size = 18.dp, tint = Pal.muted3)
        }
    }
}
