package com.lanvinix.marketpulse.v6.settings

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanvinix.marketpulse.v6.AppFonts
import com.lanvinix.marketpulse.v6.L
import com.lanvinix.marketpulse.v6.V6Prefs
import com.lanvinix.marketpulse.v6.tr

// The font picker: one kit row per [AppFonts] option, each leading with its
// label shown in that face and trailing with a sample line. Selects through
// [V6Prefs.setFont].

// Leading content of a font row: the option's label in its own face.
@Composable
private fun FontOptionLeading(opt: AppFonts.Option) {
    Text(
        if (L.isFa) opt.fa else opt.en,
        fontFamily = opt.family,
        fontWeight = FontWeight.Medium,
        fontSize = 14.5.sp
    )
}

// Trailing content of a font row: a sample line; tapping it steps [sampleStep].
@Composable
private fun FontOptionTrailing(opt: AppFonts.Option, sampleStep: MutableIntState) {
    Text(
        "Aa آب",
        fontFamily = opt.family,
        fontSize = 14.sp,
        modifier = Modifier.clickable { sampleStep.intValue++ }
    )
}

// One kit row per [AppFonts] option; the "parastoo" option is marked as the default.
@Composable
fun ColumnScope.FontOptionRows(context: Context, sampleStep: MutableIntState) {
    AppFonts.all.forEachIndexed { index, opt ->
        val label = if (L.isFa) opt.fa else opt.en
        // Matched by literal id; every other option passes a null description.
        val note = if (opt.id == "parastoo") tr("پیش\u200cفرض", "Default") else null
        // Remembered per context and option so each row keeps the same click lambda across
        // recompositions instead of getting a new one each time.
        val onSelect = remember(context, opt) { { V6Prefs.setFont(context, opt.id) } }
        KitRow(
            title = label,
            sub = note,
            leading = @Composable { FontOptionLeading(opt) },
            gap = 22.dp,
            divider = index > 0,
            trailing = @Composable { FontOptionTrailing(opt, sampleStep) },
            onClick = onSelect
        )
    }
}
