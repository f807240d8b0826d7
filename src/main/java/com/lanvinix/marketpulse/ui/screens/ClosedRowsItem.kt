/*
 * Renders the closed-holdings section header as a lazy list item, passing it only the number of
 * closed rows.
 */
package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.lanvinix.marketpulse.net.MyHolding

@Composable
fun LazyItemScope.ClosedRowsItem(closedRows: List<MyHolding>) {
    ClosedSectionHeader(closedRows.size)
}
