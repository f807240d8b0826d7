/*
 * Holds one row-scoped composable slot that draws a muted lock icon, created once when the object
 * loads and reused on every composition that takes it.
 */
package com.lanvinix.marketpulse.v6.docs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.v6.TgC
import com.lanvinix.marketpulse.v6.TgIcon
import com.lanvinix.marketpulse.v6.TgIcons

/** Hoisted static composable slots. */
internal object ProtectedDocSingletons {
    /**
     * The 14 dp end padding leaves a gap between the 20 dp icon and whatever follows it in the
     * row.
     */
    val lockIcon: @Composable RowScope.() -> Unit = {
        TgIcon(TgIcons.lock, tint = TgC.text3, size = 20.dp, modifier = Modifier.padding(end = 14.dp))
    }
}
