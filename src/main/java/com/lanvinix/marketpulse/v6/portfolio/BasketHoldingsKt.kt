package com.lanvinix.marketpulse.v6.portfolio

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.ltr
import com.lanvinix.marketpulse.ui.theme.vz
import com.lanvinix.marketpulse.util.Fa
import com.lanvinix.marketpulse.v6.press
import com.lanvinix.marketpulse.v6.tr

private val BOX_PAD_H = 12.dp
private val BOX_PAD_V = 0.dp
private val CHIP_GAP = 0.dp

// Cash box: the cash row with its weight chip, expanding to the manager cash details.
@Composable
private fun CashBox(
    model: AppViewModel,
    toman: Double,
    percent: Double,
    visible: Boolean,
    onClick: () -> Unit,
) {
    // press comes before padding, so the padded edges of the box respond to taps as well.
    Column(
        modifier =
            Modifier.holdBox()
                .press(onClick = onClick)
                .padding(horizontal = BOX_PAD_H, vertical = BOX_PAD_V),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(CHIP_GAP),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            T(
                tr("پول نقد", "Cash"),
                vz(14.0, FontWeight.ExtraBold, color = Pal.green),
                maxLines = 1,
            )
            // The chip is given an empty action; tapping the box is what toggles the details.
            ChipView(Chip.Weight(weightText(percent)), {})
            // The weighted spacer pushes the amount and its unit to the far end of the row.
            Spacer(Modifier.weight(1f))
            T(
                Fa.grp(toman),
                vz(13.0, FontWeight.ExtraBold, color = Pal.text).ltr(),
                maxLines = 1,
            )
            T(
                tr("تومان", "toman"),
                vz(11.5, FontWeight.Bold, color = Pal.muted),
                maxLines = 1,
            )
        }
        // The exit fade runs 110 ms against the 220 ms shrink, so the details vanish before the
        // collapse ends.
        AnimatedVisibility(
            visible = visible,
            enter =
                expandVertically(tween(220), expandFrom = Alignment.Top) +
                    fadeIn(tween(220)),
            exit =
                shrinkVertically(tween(220), shrinkTowards = Alignment.Top) +
                    fadeOut(tween(110)),
        ) {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // This gap sits inside the animated block, so the collapsed box keeps no extra
                // height.
                Spacer(Modifier.height(9.dp))
                // A 1 dp divider.
                Box(Modifier.fillMaxWidth().height(1.dp).background(Pal.line))
                Spacer(Modifier.height(2.dp))
                DetailRow(
                    tr("نقد مدیر", "Manager cash"),
                    Fa.grp(toman),
                    tr("تومان", "toman"),
                )
                // A muted line showing the manager cash share as toman of the user's
                // basket capital; shown only for a positive capital and a non-zero amount.
                val capital = model.capitalOfBasket(model.viewBasket)?.toDouble()
                // The percent is on a 0–100 scale: a capital of 50,000,000 at 12.5 gives 6,250,000
                // toman. A null or non-positive capital yields no amount.
                val cashQomān =
                    if (capital != null && capital > 0.0) capital * percent / 100.0 else null
                // This compares the formatted text, so an amount that formats as "0" is hidden,
                // not only an exact zero.
                if (cashQomān != null && Fa.grp(cashQomān) != "0") {
                    Spacer(Modifier.height(6.dp))
                    T(
                        tr(
                            "از سرمایه شما در این سبد، حدود " + Fa.grp(cashQomān) + " تومان نقد می\u200cماند",
                            "About " + Fa.grp(cashQomān) +
                                " toman of your capital in this basket stays in cash",
                        ),
                        vz(11.0, FontWeight.Medium, 19.0, Pal.muted).byContent(),
                        maxLines = 2,
                    )
                }
            }
        }
    }
}
