/*
 * Shows the first Excel-import step, asking the user to sign in and open the «سبد دارایی» section.
 */
package com.lanvinix.marketpulse.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.vz
import com.lanvinix.marketpulse.v6.tr

/** Excel-import step 1: sign in and go to the asset basket. */
@Composable
fun MyHoldingImportScreenSignInContent() {
    // Style matches the other import-step texts: bold, size 12, line height 20.
    T(
        text = tr("وارد حساب خودتان شوید و به بخش «سبد دارایی» بروید.", "Sign in and go to «سبد دارایی» (asset basket)."),
        style = vz(size = 12.0, weight = FontWeight.Bold, lineHeight = 20.0),
    )
}
