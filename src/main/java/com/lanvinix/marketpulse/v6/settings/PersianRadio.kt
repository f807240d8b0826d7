/*
 * Supplies a row slot whose radio mark is selected exactly when L.isFa is true.
 */
package com.lanvinix.marketpulse.v6.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.lanvinix.marketpulse.v6.L

internal val PersianRadio: @Composable (RowScope.() -> Unit) = { RadioMark(L.isFa) }
