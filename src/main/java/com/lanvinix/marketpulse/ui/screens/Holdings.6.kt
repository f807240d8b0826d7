package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.net.FeedItem
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.vz
import com.lanvinix.marketpulse.util.Fa

/** "سهم شما" block: the user's allocation for this item in toman, with an
 *  approximate share count and its price basis when a share count is known. */
@Composable
fun YourShareBlock(vm: AppViewModel, item: FeedItem) {
    // With no allocation the block emits nothing at all, not even the top spacer, so callers
    // reserve no space for it.
    val toman = vm.allocationFor(item) ?: return
    val shares = vm.sharesFor(item)
    Spacer(Modifier.height(7.dp))
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(Pal.greenBg)
            .padding(horizontal = 10.dp, vertical = 9.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            T("سهم شما از این نماد", vz(10.5, FontWeight.Bold, color = Pal.green))
            Spacer(Modifier.height(3.dp))
            val amountStr = Fa.grp(toman)
            // Without a share count this stays empty and the amount line reads just the toman
            // figure.
            val shareLine = if (shares != null) " — حدود ${Fa.grp(shares)} سهم" else ""
            T("$amountStr تومان$shareLine", vz(12.0, FontWeight.ExtraBold), maxLines = 2)
            // The price-basis line explains how the share estimate was derived, so it appears only
            // when there is a share count to qualify.
            if (shares != null) {
                Spacer(Modifier.height(3.dp))
                T(
                    if (vm.usingLivePrice(item)) "بر اساس قیمت لحظه\u200cای"
                    else "بر اساس قیمت خرید مدیر — قیمت زنده در دسترس نیست",
                    vz(9.5, color = Pal.muted2),
                    maxLines = 1
                )
            }
        }
    }
}
