/*
 * Shows the chevron icon at 18 dp in the muted2 palette tint; the code matches
 * ProfileScreenChevronContent1 and ProfileScreenChevronContent3 exactly.
 */
package com.lanvinix.marketpulse.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.ui.components.Ic
import com.lanvinix.marketpulse.ui.components.Icon
import com.lanvinix.marketpulse.ui.theme.Pal

@Composable
fun ProfileScreenChevronContent4() {
    Icon(Ic.chevron, size = 18.dp, tint = Pal.muted2)
}
