/*
 * Draws the toast bar's contents from two view-model values: `toastOk` picks the success or error
 * look, and `toast` supplies the message. The same `toastOk` flag sets the border colour, the
 * badge fill and the badge icon, so these three always agree.
 */
package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.components.Chrome
import com.lanvinix.marketpulse.ui.components.Ic
import com.lanvinix.marketpulse.ui.components.Icon
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.vz
import com.lanvinix.marketpulse.v6.L
import com.lanvinix.marketpulse.v6.net.NetStatus

/**
 * Content of the floating toast bar: a round status badge and the message.
 * Outside Persian mode the message is passed through [NetStatus.friendly];
 * in Persian mode it is shown as it is.
 */
@Composable
internal fun ToastOverlayContent(vm: AppViewModel) {
    // The modifier order matters. The outer padding comes before clip and background, so the
    // screen margin stays outside the tile. The last padding comes after the border, so it spaces
    // the content inside the border. `navigationBarsPadding` keeps the bar above the system
    // navigation bar.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(start = 16.dp, end = 16.dp, bottom = Chrome.floatClear)
            .clip(RoundedCornerShape(14.dp))
            .background(Pal.tile)
            .border(
                1.dp,
                if (vm.toastOk) Pal.borderToast else Pal.borderRed,
                RoundedCornerShape(14.dp)
            )
            .padding(horizontal = 14.dp, vertical = 13.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The badge is a 20dp circle filled green on success and red on error.
        Box(
            modifier = Modifier
                .size(20.dp)
                .clip(CircleShape)
                .background(if (vm.toastOk) Pal.green else Pal.red),
            contentAlignment = Alignment.Center
        ) {
            // The 13dp icon fits inside the 20dp badge with room to spare on each side.
            Icon(
                if (vm.toastOk) Ic.check else Ic.close,
                size = 13.dp,
                tint = Pal.ink
            )
        }
        // A null toast becomes an empty string, so the text call always gets a non-null value.
        val msg = vm.toast ?: ""
        // `weight(1f)` gives the message all the row width left after the badge and the 10dp gap.
        T(
            text = if (L.isFa) msg else NetStatus.friendly(msg),
            style = L.content(vz(12.5, FontWeight.SemiBold, color = Pal.whiteSoft)),
            modifier = Modifier.weight(1f)
        )
    }
}
