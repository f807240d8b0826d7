package com.lanvinix.marketpulse.v6.settings

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.lanvinix.marketpulse.v6.L
import com.lanvinix.marketpulse.v6.tr

// Trailing content of the language rows.
@Composable
private fun persianTrailing() {
    // Language names are fixed, not passed through tr, so each stays in its own script whatever
    // language is active.
    Text("فارسی", fontSize = 14.5.sp, fontWeight = FontWeight.Medium)
}

@Composable
private fun englishTrailing() {
    Text("English", fontSize = 14.5.sp, fontWeight = FontWeight.Medium)
}

// The language picker: two kit rows (فارسی · English), each with a one-line
// sub-label. Persian is marked as the default. Selects through [L.set].
@Composable
fun ColumnScope.LangOptionRows(context: Context) {
    val faNote = tr("فارسی، پیش\u200cفرض", "Persian, default")
    // Remembered per context so the click lambda stays the same across recompositions.
    val chooseFa = remember(context) { { L.set(context, "fa") } }
    KitRow(
        title = "فارسی",
        sub = faNote,
        trailing = { persianTrailing() },
        onClick = chooseFa
    )
    val enNote = tr("انگلیسی", "English")
    val chooseEn = remember(context) { { L.set(context, "en") } }
    // The second row sets withStart, like every font row after the first.
    KitRow(
        title = "English",
        sub = enNote,
        divider = true,
        trailing = { englishTrailing() },
        onClick = chooseEn
    )
}
