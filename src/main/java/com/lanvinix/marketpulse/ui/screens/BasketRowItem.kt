/*
 * Draws a full-width rounded row in the inner colour whose tap calls vm.openBasketSettings(). It
 * shows a bold label in the caller's accent colour and a trailing icon, centred vertically with
 * 8dp between them.
 */
package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.components.Ic
import com.lanvinix.marketpulse.ui.components.Icon
import com.lanvinix.marketpulse.ui.components.tap
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.vz

// Tappable row that opens the basket settings.
@Composable
fun LazyItemScope.BasketRowItem(vm: AppViewModel, accent: Color) {
    // Clip comes before background, so the fill takes the 14dp rounded shape. Padding comes after
    // tap, so the 12dp inset sits inside the tapped element rather than outside it.
    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
            .background(Pal.inner)
            .tap { vm.openBasketSettings() }.padding(horizontal = 12.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the label all the width the icon leaves, which pushes the icon to the
        // row's end.
        T("سرمایه سبدها را وارد یا ویرایش کنید", vz(11.5, FontWeight.Bold, color = accent),
            modifier = Modifier.weight(1f))
        Icon(Ic.chevron, size = 16.dp, tint = Pal.muted3)
    }
}
