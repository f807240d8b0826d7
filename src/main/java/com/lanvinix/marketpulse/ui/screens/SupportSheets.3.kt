package com.lanvinix.marketpulse.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.components.tap
import com.lanvinix.marketpulse.ui.theme.LocalAccent
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.vz
import com.lanvinix.marketpulse.util.Fa

@Composable
fun CapitalSheet(vm: AppViewModel) {
    if (!vm.capitalEditorOpen) return
    val accent = LocalAccent.current
    // Keyed on capitalEditorOpen, so each time the editor opens the field restarts from the stored
    // capital, or empty when there is none.
    var input by rememberSaveable(vm.capitalEditorOpen) { mutableStateOf(vm.capital?.toString() ?: "") }
    // Back is swallowed while a save is running, so the sheet stays open until saveCapital
    // finishes.
    BackHandler(enabled = true) { if (!vm.capitalSaving) vm.closeCapitalEditor() }
    // Digits-only capital the user has typed.
    val capitalValue = input.filter { it.isDigit() }.toLongOrNull()
    // Tapping the scrim dismisses only an empty field, so a typed amount is not lost by a stray
    // tap.
    Box(
        Modifier.fillMaxSize().background(Pal.scrim)
            .tap { if (!vm.capitalSaving && input.isBlank()) vm.closeCapitalEditor() },
        contentAlignment = Alignment.BottomCenter,
    ) {
        // The empty tap modifier absorbs touches on the sheet so they do not reach the scrim's
        // dismiss handler.
        Column(
            // verticalScroll keeps the content reachable on short displays;
            // imePadding lifts the sheet above the keyboard.
            Modifier.fillMaxWidth().clip(RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp))
                .background(Pal.sheet).navigationBarsPadding().imePadding()
                .tap {}.padding(18.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
        ) {
            T("سرمایه شما", vz(15.0, FontWeight.ExtraBold))
            Spacer(Modifier.height(6.dp))
            T("کل پولی که برای این پورتفو کنار گذاشته‌اید، به تومان. با همین عدد کنار هر نماد می‌نویسیم چقدر از آن بخرید و چند سهم می‌شود.",
                vz(11.5, lineHeight = 21.0, color = Pal.muted2))
            Spacer(Modifier.height(16.dp))
            // Input is capped at 14 digits (at most 99,999,999,999,999), well under Long's
            // 19-digit range, so capitalValue never overflows to null.
            SheetField("سرمایه (تومان)", input, { c -> input = c.filter { it.isDigit() || "۰۱۲۳۴۵۶۷۸۹".contains(it) }.take(14) }, ltr = true, numeric = true)
            // The grouped preview appears only for a positive amount.
            if (capitalValue != null && capitalValue > 0) {
                Spacer(Modifier.height(8.dp))
                T("${Fa.grp(capitalValue)} تومان", vz(12.5, FontWeight.ExtraBold, color = accent))
            }
            vm.capitalError?.let {
                Spacer(Modifier.height(10.dp))
                T(it, vz(11.5, color = Pal.red))
            }
            Spacer(Modifier.height(16.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // Zero still enables Save, but an empty field does not, so a zero entry is how the
                // capital gets cleared.
                val saveOk = capitalValue != null && !vm.capitalSaving
                Box(Modifier.weight(1f).height(48.dp).clip(RoundedCornerShape(14.dp))
                    .background(if (saveOk) accent else Pal.pill)
                    .then(if (saveOk) Modifier.tap { vm.saveCapital(if (capitalValue!! > 0) capitalValue else null) } else Modifier),
                    contentAlignment = Alignment.Center) {
                    T(if (vm.capitalSaving) "در حال ذخیره…" else "ذخیره",
                        vz(13.5, FontWeight.ExtraBold, color = if (saveOk) Pal.ink else Pal.muted), maxLines = 1)
                }
                Box(Modifier.height(48.dp).clip(RoundedCornerShape(14.dp)).background(Pal.pill).tap { vm.closeCapitalEditor() }.padding(horizontal = 20.dp),
                    contentAlignment = Alignment.Center) {
                    T("انصراف", vz(13.0, FontWeight.Bold, color = Pal.pillFg), maxLines = 1)
                }
            }
            Spacer(Modifier.height(6.dp))
        }
    }
}
