/*
 * Lays out three birth-date boxes in one row (year, month and day), each reading and writing a
 * MutableState owned by the caller, so every edit lands in the caller's state; only the year box
 * gets the FocusRequester.
 */
package com.lanvinix.marketpulse.v6.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.v6.tr

internal class BirthDateDialogFields(
    private val yearFocus: FocusRequester,
    private val yearText: MutableState<String>,
    private val monthText: MutableState<String>,
    private val dayText: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        // The year box is passed max 4 against 2 for month and day, and gets weight 1.5 against 1,
        // with 10.dp gaps between the boxes.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            DateBox(
                value = yearText.value,
                onChange = { yearText.value = it },
                label = tr("سال", "Year"),
                max = 4,
                modifier = Modifier.weight(1.5f),
                focus = yearFocus,
            )
            // Positional arguments follow the same order as the named year call, and no focus
            // requester is passed.
            DateBox(monthText.value, { monthText.value = it }, tr("ماه", "Month"), 2, Modifier.weight(1f))
            DateBox(dayText.value, { dayText.value = it }, tr("روز", "Day"), 2, Modifier.weight(1f))
        }
    }
}
