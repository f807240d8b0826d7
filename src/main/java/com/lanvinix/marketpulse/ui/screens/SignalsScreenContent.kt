/*
 * Fills a caller's Column with a bold prompt to record one's own shares in «خرید من» and a muted
 * explanation below it, 3 dp apart.
 */
package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.vz

/** Advice box content on the signals screen: prompt to register own shares for exact figures. */
@Composable
fun ColumnScope.SignalsScreenContent() {
    // Limited to two lines, like the invite in BuyAdviceBlockContent, which uses the same style.
    T(
        "برای عدد دقیق، سهام خود را در «خرید من» ثبت کنید (کلیک کنید)",
        style = vz(size = 10.5, weight = FontWeight.Bold, color = Pal.body), maxLines = 2,
    )
    Spacer(Modifier.height(3.dp))
    // Allows four lines, one more than the buy-advice note, since this explanation is longer.
    T(
        "قیمت خرید شما معمولا چند درصد با قیمت ما فرق دارد؛ با ثبت سهام خودتان، درصد فروش روی تعداد واقعی شما حساب می\u200cشود و عدد دیگر تخمینی نیست",
        style = vz(size = 10.5, lineHeight = 17.0, color = Pal.muted2), maxLines = 4,
    )
}
