/*
 * Shows the third Excel-import step: come back here, tap the file picker and choose the saved
 * file.
 */
package com.lanvinix.marketpulse.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.vz
import com.lanvinix.marketpulse.v6.tr

/** Excel-import step 3: return to this screen and pick the saved file. */
@Composable
fun MyHoldingImportScreenPickFileContent() {
    T(
        text = tr("به همین\u200cجا برگردید، «انتخاب فایل اکسل» را بزنید و همان فایل را انتخاب کنید.", "Come back here, tap «Pick the Excel file» and choose that file."),
        style = vz(size = 12.0, weight = FontWeight.Bold, lineHeight = 20.0),
    )
}
