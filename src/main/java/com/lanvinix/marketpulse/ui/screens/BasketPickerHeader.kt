/*
 * Renders the basket picker's title, a small gap, then one hint line chosen from load state and
 * whether any basket has capital.
 */
package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.RiskBasket
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.vz

// The hint depends on whether any basket already has capital entered.
@Composable
fun LazyItemScope.BasketPickerHeader(vm: AppViewModel, baskets: List<RiskBasket>) {
    T("کدام سبد؟", vz(15.5, FontWeight.ExtraBold))
    Spacer(Modifier.height(4.dp))
    // The branches are checked in order, so capital is only looked at once baskets have loaded.
    val txt = when {
        // This placeholder shows until vm.basketsLoaded becomes true.
        !vm.basketsLoaded -> "چند لحظه…"
        // One basket with non-null capital is enough for this hint; an empty list, or all null,
        // falls through to the else text.
        baskets.any { vm.capitalOfBasket(it) != null } ->
            "کارهای هر سبد را جدا ببینید. بعد می\u200cتوانید برگردید و سبد دیگر را باز کنید."
        else -> "هنوز برای هیچ سبدی سرمایه وارد نکرده\u200cاید، پس هر سه را می\u200cبینید. یکی را باز کنید."
    }
    T(txt, vz(11.0, lineHeight = 19.0, color = Pal.muted2))
}
