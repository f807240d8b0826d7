/*
 * Holds a menu's title, item entries and close callback in Compose state, so composables reading
 * them recompose whenever one is reassigned.
 */
package com.lanvinix.marketpulse.v6

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class MenuSpec(
    title: String,
    items: List<Pair<String, () -> Unit>>,
    onClose: () -> Unit
) {
    var title by mutableStateOf(title)
    var items by mutableStateOf(items)
    var onClose by mutableStateOf(onClose)
}
