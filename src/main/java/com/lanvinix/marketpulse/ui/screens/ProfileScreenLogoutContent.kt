/*
 * Shows the logout icon at 19 dp tinted Pal.red, one dp larger than the 18 dp chevrons of the
 * ProfileScreenChevronContent functions.
 */
package com.lanvinix.marketpulse.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.ui.components.Ic
import com.lanvinix.marketpulse.ui.components.Icon
import com.lanvinix.marketpulse.ui.theme.Pal

@Composable
fun ProfileScreenLogoutContent() {
    Icon(Ic.logout, size = 19.dp, tint = Pal.red)
}
