package com.lanvinix.marketpulse.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.vz
import com.lanvinix.marketpulse.v6.tr

/** Excel-import step 2: tap «دریافت گزارش» to save the Excel file to the phone. */
@Composable
fun MyHoldingImportScreenTapReportContent() {
    // The English string keeps «دریافت گزارش» in Persian so the user can match it to the label
    // named in the step.
    T(
        text = tr("دکمه «دریافت گزارش» را بزنید تا فایل اکسل روی گوشی ذخیره شود.", "Tap «دریافت گزارش» (get report) to save the Excel file."),
        style = vz(size = 12.0, weight = FontWeight.Bold, lineHeight = 20.0),
    )
}
