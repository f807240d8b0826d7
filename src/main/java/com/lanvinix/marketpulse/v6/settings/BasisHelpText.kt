/*
 * Supplies a column slot showing one fixed help paragraph, given to tr in Persian and English,
 * that contrasts the last-trade price with the closing price.
 */
package com.lanvinix.marketpulse.v6.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.v6.tg
import com.lanvinix.marketpulse.v6.tr

/**
 * The paragraph is styled through tg with a size of 15f and a lineHeight of 24f. That leaves extra
 * space between the lines of this long text. Modifier.padding(16.dp) insets it by 16dp on all four
 * sides inside the column.
 */
internal val BasisHelpText: @Composable (ColumnScope.() -> Unit) = {
    T(
        tr(
            "آخرین معامله یعنی قیمتی که سهم در آخرین معامله خورد و لحظه به لحظه بالا و پایین می‌رود. قیمت پایانی میانگین معامله‌های امروز است، کندتر تغییر می‌کند و قیمت پایه فردا هم همین است. در ساعت بازار این دو با هم فرق دارند و بعد از پایان بازار هر دو ثابت می‌شوند.",
            "Last trade is the price of the most recent trade and moves moment to moment. The closing price is the average of today's trades, changes more slowly and is also tomorrow's base price. During market hours the two differ; after the market closes both are fixed."
        ),
        tg(15f, lineHeight = 24f),
        Modifier.padding(16.dp)
    )
}
