package com.lanvinix.marketpulse.v6.settings

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * A setting that the in-tab search can find. Its titles, section names and extra
 * [keys] are joined and normalized into [blob], the text a query is matched against.
 */
internal class SearchEntry(
    val fa: String,
    val en: String,
    val inFa: String,
    val inEn: String,
    val icon: ImageVector,
    val tile: Color,
    keys: String,
    val action: () -> Unit,
) {
    /**
     * Computed once at construction; keys is not kept as a property, so it exists only inside this
     * joined string.
     */
    val blob: String = norm("$fa $en $inFa $inEn $keys")
}
