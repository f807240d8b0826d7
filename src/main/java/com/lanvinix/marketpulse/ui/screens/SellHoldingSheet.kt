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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.net.SellInput
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.components.tap
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.vz
import com.lanvinix.marketpulse.ui.theme.ltr
import com.lanvinix.marketpulse.ui.theme.LocalAccent
import com.lanvinix.marketpulse.util.Fa
import com.lanvinix.marketpulse.util.Jalali
import com.lanvinix.marketpulse.v6.tr
import java.util.Date

/** فروش (کل یا جزئی) یک موقعیت + پیش‌نمایش پول بازگشتی. */
@Composable
fun SellHoldingSheet(vm: AppViewModel) {
    val h = vm.myHoldingSelling ?: return
    val accent = LocalAccent.current
    val saving = vm.myHoldingsSaving

    // State is keyed on the holding id, so opening the sheet for another holding resets every
    // field, while recomposition of the same holding keeps what was typed.
    val quantityText = remember(h.id) { mutableStateOf(h.quantity.numText()) }
    val salePriceText = remember(h.id) { mutableStateOf("") }
    // Today's date is read once per holding and only seeds the date fields; the "sold today" chip
    // reads it again.
    val today0 = remember(h.id) { Jalali.todayJalali() }
    val yearText = remember(h.id) { mutableStateOf(today0.first.toString()) }
    val monthText = remember(h.id) { mutableStateOf(today0.second.toString()) }
    val dayText = remember(h.id) { mutableStateOf(today0.third.toString()) }

    // Back is always intercepted, so while saving it is swallowed and the sheet stays open.
    BackHandler(enabled = true) { if (!saving) vm.closeSellSheet() }

    // Text that doesn't parse becomes 0, which fails the checks in valid.
    val qty = quantityText.value.toDoubleOrNull() ?: 0.0
    val price = salePriceText.value.toDoubleOrNull() ?: 0.0
    // ریال → تومان
    val returned = qty * price / 10.0
    val yr = yearText.value.toIntOrNull() ?: 0
    val mo = monthText.value.toIntOrNull() ?: 0
    val dy = dayText.value.toIntOrNull() ?: 0
    // This is null when the typed day does not exist, which blocks submission and turns the date
    // line red.
    val ms0 = Jalali.jalaliToEpochMs(yr, mo, dy)
    // A quantity within 1e-6 of the whole position counts as a full sale, so a value that does not
    // parse back exactly is not treated as partial.
    val partial = qty > 0 && qty < h.quantity - 1e-6
    val valid = !saving && qty > 0 && qty.isFinite() && qty <= h.quantity + 1e-6 &&
        price > 0 && price.isFinite() && ms0 != null

    Box(
        modifier = Modifier.fillMaxSize().background(Pal.scrim).tap {
            // A tap outside closes the sheet only while the price is empty, so an entered price is
            // not lost to a stray tap.
            if (!saving && salePriceText.value.isBlank()) vm.closeSellSheet()
        },
        contentAlignment = Alignment.BottomCenter,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp)).background(Pal.sheet).navigationBarsPadding().imePadding().tap {}.padding(18.dp).verticalScroll(rememberScrollState()),
        ) {
            // --- head ---
            T("ثبت فروش ${h.symbol}", style = vz(15.0, FontWeight.ExtraBold))
            Spacer(Modifier.height(5.dp))
            T(
                "این موقعیت ${Fa.d(h.quantity.numText())} سهم است. اگر بخشی از آن را فروخته\u200cاید، همان تعداد را بنویسید.",
                style = vz(10.5, color = Pal.muted2, lineHeight = 18.0),
            )

            // --- تعداد فروخته‌شده ---
            Spacer(Modifier.height(14.dp))
            FieldLabel("تعداد فروخته\u200cشده")
            InputBox(value = quantityText.value, onValueChange = { quantityText.value = it }, enabled = !saving, singleLine = true, accent = accent)
            Spacer(Modifier.height(7.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // پریست «همه» (کل موقعیت)
                ModeChip("همه (${Fa.d(h.quantity.numText())})", active = false, accent = accent) {
                    if (!saving) quantityText.value = h.quantity.numText()
                }
                // «نصف» فقط برای ≥ ۲ سهم؛ نتیجه به پایین گرد می‌شود.
                if (h.quantity >= 2.0) ModeChip("نصف", active = false, accent = accent) {
                    // The half is rounded down, so 7 shares gives 3.
                    if (!saving) quantityText.value = kotlin.math.floor(h.quantity / 2.0).numText()
                }
            }
            // This uses the same tolerance as valid, so the warning shows exactly when the
            // quantity blocks submission.
            if (qty > h.quantity + 1e-6) {
                Spacer(Modifier.height(6.dp))
                T("بیشتر از تعداد این موقعیت است", style = vz(10.0, color = Pal.red, weight = FontWeight.Bold))
            }

            // --- قیمت خالص فروش ---
            Spacer(Modifier.height(13.dp))
            FieldLabel(tr("قیمت خالص فروش (ریال)", "Net sell price (rial)"))
            InputBox(value = salePriceText.value, onValueChange = { salePriceText.value = it }, enabled = !saving, singleLine = true, accent = accent)
            Spacer(Modifier.height(6.dp))
            T(sellPriceHint(null, false), style = vz(9.5, color = Pal.muted2, lineHeight = 17.0))

            // --- تاریخ فروش ---
            Spacer(Modifier.height(13.dp))
            FieldLabel("تاریخ فروش (شمسی)")
            // The fields run day, month, year, matching the order shown in the hint below.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Box(modifier = Modifier.weight(1f)) {
                    InputBox(value = dayText.value, onValueChange = { dayText.value = it }, enabled = !saving, singleLine = true, accent = accent)
                }
                Box(modifier = Modifier.weight(1f)) {
                    InputBox(value = monthText.value, onValueChange = { monthText.value = it }, enabled = !saving, singleLine = true, accent = accent)
                }
                Box(modifier = Modifier.weight(1.2f)) {
                    InputBox(value = yearText.value, onValueChange = { yearText.value = it }, enabled = !saving, singleLine = true, accent = accent)
                }
            }
            Spacer(Modifier.height(6.dp))
            T(
                text = if (ms0 == null) "تاریخی که وارد کردید وجود ندارد"
                else "روز / ماه / سال — ${Jalali.full(Date(ms0))}",
                style = vz(9.5, FontWeight.Bold, 17.0, if (ms0 == null) Pal.red else Pal.muted2),
            )
            Spacer(Modifier.height(7.dp))
            ModeChip("امروز فروختم", active = false, accent = accent) {
                // This resets all three fields to the current Jalali date.
                if (!saving) { val t = Jalali.todayJalali(); yearText.value = t.first.toString(); monthText.value = t.second.toString(); dayText.value = t.third.toString() }
            }

            // --- preview پول بازگشتی ---
            if (returned > 0) {
                Spacer(Modifier.height(14.dp))
                Box(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Pal.inner).padding(horizontal = 12.dp, vertical = 11.dp)) {
                    Column {
                        SellLine(tr("پول برگشتی", "Money received"), "${Fa.money(returned)} ${tr("تومان", "toman")}", strong = true)
                        if (partial) {
                            Spacer(Modifier.height(8.dp))
                            T(
                                "پس از ثبت، ${Fa.d((h.quantity - qty).numText())} سهم باقی\u200cمانده در یک ردیف جدا می\u200cماند.",
                                style = vz(10.0, FontWeight.Bold, 18.0, Pal.muted),
                            )
                        }
                    }
                }
            }
            val sellError = vm.myHoldingSellError
            if (sellError != null) {
                Spacer(Modifier.height(12.dp))
                Box(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(Pal.redBgWeak).padding(horizontal = 12.dp, vertical = 10.dp)) {
                    T(sellError, style = vz(11.0, FontWeight.Bold, 19.0, Pal.red))
                }
            }
            Spacer(Modifier.height(16.dp))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Box(
                    modifier = Modifier.weight(1f).height(48.dp).clip(RoundedCornerShape(14.dp))
                        .background(if (valid) accent else Pal.chipOffBg)
                        .tap { if (valid) vm.sellMyHolding(h.id, SellInput(if (partial) qty else null, price, resolveSellMs(yearText, monthText, dayText), null, null)) },
                    contentAlignment = Alignment.Center,
                ) {
                    T(
                        if (saving) "در حال ثبت…"
                        else if (partial) "ثبت فروش پله\u200cای"
                        else "ثبت فروش",
                        style = vz(13.0, FontWeight.ExtraBold, color = if (valid) Pal.ink else Pal.muted2),
                    )
                }
                Box(
                    modifier = Modifier.width(96.dp).height(48.dp).clip(RoundedCornerShape(14.dp)).background(Pal.inner).tap { if (!saving) vm.closeSellSheet() },
                    contentAlignment = Alignment.Center,
                ) {
                    T("انصراف", style = vz(12.5, FontWeight.Bold, color = Pal.muted))
                }
            }
        }
    }
}

/** تاریخ فروش: اگر امروز باشد → لحظهٔ کنونی؛ وگرنه جلالی به میلی‌ثانیه. */
private fun resolveSellMs(year: androidx.compose.runtime.MutableState<String>, month: androidx.compose.runtime.MutableState<String>, day: androidx.compose.runtime.MutableState<String>): Long? {
    // Any field that doesn't parse, or a date that doesn't exist, gives null.
    val y = year.value.toIntOrNull() ?: return null; val m = month.value.toIntOrNull() ?: return null; val d = day.value.toIntOrNull() ?: return null
    val ms = Jalali.jalaliToEpochMs(y, m, d) ?: return null
    // Today is read at call time, not when the sheet opened. A sheet left open past midnight
    // therefore sends the prefilled date's own value instead of the current time.
    val t = Jalali.todayJalali()
    // A sale dated today gets the current instant, so it orders after earlier entries that day.
    if (t.first == y && t.second == m && t.third == d) return System.currentTimeMillis()
    return ms
}

@Composable
private fun SellLine(label: String, value: String, strong: Boolean = false) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        T(label, style = vz(10.5, FontWeight.Bold, color = Pal.muted2))
        Spacer(Modifier.weight(1f))
        // The value is forced left-to-right so digits and the unit keep their order inside
        // right-to-left text. It also stays on one line.
        T(value, style = ltr(vz(if (strong) 12.5 else 11.5, FontWeight.ExtraBold, color = if (strong) Pal.text else Pal.body)), maxLines = 1)
    }
}
