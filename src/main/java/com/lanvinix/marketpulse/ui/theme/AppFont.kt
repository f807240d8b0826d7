package com.lanvinix.marketpulse.ui.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontFamily

/**
 * Active app font. Defaults to the bundled **Vazirmatn** family and can be swapped at runtime;
 * it is snapshot state, so readers recompose when it changes.
 */
object AppFont {
    /**
     * The setter is public and changes are snapshot writes, so composables that read this
     * recompose.
     */
    var family: FontFamily by mutableStateOf(vazirmatnFamily)
}
