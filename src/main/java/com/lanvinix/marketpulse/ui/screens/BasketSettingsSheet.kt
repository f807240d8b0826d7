package com.lanvinix.marketpulse.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.SmsOffStep
import com.lanvinix.marketpulse.ui.components.ToggleSwitch
import com.lanvinix.marketpulse.ui.components.tap
import com.lanvinix.marketpulse.ui.theme.LocalAccent
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.ltr
import com.lanvinix.marketpulse.ui.theme.vz
import com.lanvinix.marketpulse.util.Fa
import com.lanvinix.marketpulse.v6.latinDigits

/**
 * Basket settings: which baskets I follow (their signal SMS) and the capital of each, in
 * toman. Turning a basket on is saved at once; turning one off goes through the SMS code of
 * [BasketSmsOffDialog]; the capitals are saved with the button.
 */
@Composable
fun BasketSettingsSheet(vm: AppViewModel) {
    if (!vm.basketSettingsOpen) return
    val accent = LocalAccent.current
    val rows = vm.basketRows
    // Capital text per basket wire, seeded from the server each time the sheet opens.
    val input = remember(vm.basketSettingsOpen, rows) {
        mutableStateMapOf<String, String>().apply { rows.forEach { put(it.wire, if (it.capital > 0) it.capital.toString() else "") } }
    }
    BackHandler(enabled = true) { vm.closeBasketSettings() }
    Box(
        Modifier.fillMaxSize().background(Pal.scrim).tap { vm.closeBasketSettings() },
        contentAlignment = Alignment.BottomCenter,
    ) {
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp))
                .background(Pal.sheet).navigationBarsPadding().imePadding()
                .tap {}.padding(18.dp).verticalScroll(rememberScrollState()),
        ) {
            T("سبدهای من", vz(15.0, FontWeight.ExtraBold))
            Spacer(Modifier.height(6.dp))
            T("سبدهایی که دنبال می‌کنید و سرمایه هر کدام به تومان. پیامک سیگنال فقط برای سبدهای روشن فرستاده می‌شود.",
                vz(11.5, lineHeight = 21.0, color = Pal.muted2))
            if (vm.basketNote.isNotBlank()) {
                Spacer(Modifier.height(6.dp))
                T(vm.basketNote, vz(11.0, FontWeight.Bold, color = Pal.redSoft))
            }
            if (rows.isEmpty()) {
                Spacer(Modifier.height(14.dp))
                T("چند لحظه…", vz(11.5, color = Pal.muted2))
            }
            rows.forEach { b ->
                Spacer(Modifier.height(14.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        T("سبد ${b.label}", vz(13.0, FontWeight.ExtraBold), maxLines = 1)
                        if (b.description.isNotBlank()) T(b.description, vz(10.5, color = Pal.muted2), maxLines = 2)
                    }
                    ToggleSwitch(b.selected) { if (!vm.basketSaving) { if (b.selected) vm.askBasketSmsOff(b.wire) else vm.setBasketOn(b.wire) } }
                }
                Spacer(Modifier.height(8.dp))
                val text = input[b.wire].orEmpty()
                BasicTextField(
                    value = text,
                    onValueChange = { v -> input[b.wire] = latinDigits(v).filter { it.isDigit() }.take(14) },
                    singleLine = true,
                    textStyle = ltr(vz(13.0, FontWeight.Bold)),
                    cursorBrush = SolidColor(accent),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    modifier = Modifier.fillMaxWidth(),
                    decorationBox = { inner ->
                        Box(
                            Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Pal.input)
                                .border(1.dp, Pal.borderInput, RoundedCornerShape(14.dp)).padding(12.dp),
                        ) {
                            if (text.isEmpty()) T("سرمایه این سبد (تومان)", vz(12.0, color = Pal.muted3))
                            inner()
                        }
                    },
                )
                text.toLongOrNull()?.takeIf { it > 0 }?.let {
                    Spacer(Modifier.height(4.dp))
                    T("${Fa.grp(it.toDouble())} تومان", vz(11.5, FontWeight.Bold, color = accent))
                }
            }
            vm.basketError?.let {
                Spacer(Modifier.height(10.dp))
                T(it, vz(11.5, color = Pal.red))
            }
            Spacer(Modifier.height(16.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                val saveOk = rows.isNotEmpty() && !vm.basketSaving
                Box(
                    Modifier.weight(1f).height(48.dp).clip(RoundedCornerShape(14.dp))
                        .background(if (saveOk) accent else Pal.pill)
                        .tap(enabled = saveOk) { vm.saveBasketCapitals(input.mapValues { it.value.toLongOrNull() ?: 0L }) },
                    contentAlignment = Alignment.Center,
                ) {
                    T(if (vm.basketSaving) "در حال ذخیره…" else "ذخیره", vz(13.5, FontWeight.ExtraBold, color = if (saveOk) Pal.ink else Pal.muted), maxLines = 1)
                }
                Box(
                    Modifier.height(48.dp).clip(RoundedCornerShape(14.dp)).background(Pal.pill)
                        .tap { vm.closeBasketSettings() }.padding(horizontal = 20.dp),
                    contentAlignment = Alignment.Center,
                ) { T("بستن", vz(13.0, FontWeight.Bold, color = Pal.pillFg), maxLines = 1) }
            }
        }
    }
}

/**
 * Turning a basket's signal SMS off: the explain step sends a code to the user's phone, the
 * code step saves the baskets with that basket off and the code.
 */
@Composable
fun BasketSmsOffDialog(vm: AppViewModel) {
    val basket = vm.smsOffBasket ?: return
    val accent = LocalAccent.current
    val step = vm.smsOffStep
    val busy = vm.smsOffBusy
    val code = vm.smsOffCode
    BackHandler(enabled = true) { vm.cancelBasketSmsOff() }
    Box(
        Modifier.fillMaxSize().background(Pal.scrim).imePadding().tap { if (!busy) vm.cancelBasketSmsOff() },
        contentAlignment = Alignment.Center,
    ) {
        Column(
            Modifier.padding(22.dp).fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(Pal.sheet)
                .tap {}.padding(20.dp),
        ) {
            T("پیامک سبد ${basket.label} خاموش شود؟", vz(14.0, FontWeight.ExtraBold))
            Spacer(Modifier.height(10.dp))
            if (step == SmsOffStep.Explain) {
                T("با خاموش کردن، خرید و فروش‌های این سبد دیگر برایتان پیامک نمی‌شود و سبد از سبدهای شما بیرون می‌رود. برای خاموش کردن، کد تایید پیامک می‌شود.",
                    vz(11.5, lineHeight = 21.0, color = Pal.body))
            } else {
                T("کد ۵ رقمی پیامک‌شده را وارد کنید.", vz(11.5, lineHeight = 21.0, color = Pal.body))
                Spacer(Modifier.height(12.dp))
                val style = ltr(vz(16.0, FontWeight.ExtraBold))
                BasicTextField(
                    value = code,
                    onValueChange = vm::updateBasketSmsOffCode,
                    enabled = !busy,
                    singleLine = true,
                    textStyle = style,
                    cursorBrush = SolidColor(accent),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    modifier = Modifier.fillMaxWidth(),
                    decorationBox = { inner -> SmsOffCodeInputBox(code, style, inner) },
                )
            }
            vm.smsOffError?.let {
                Spacer(Modifier.height(10.dp))
                T(it, vz(11.5, FontWeight.Medium, color = Pal.redSoft))
            }
            Spacer(Modifier.height(18.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                val enabled = !busy && (step == SmsOffStep.Explain || code.length >= 5)
                Box(
                    Modifier.weight(1f).height(46.dp).clip(RoundedCornerShape(14.dp))
                        .background(if (enabled) accent else Pal.chipFlatOnBg)
                        .tap(enabled = enabled) { if (step == SmsOffStep.Explain) vm.sendBasketSmsOffCode() else vm.confirmBasketSmsOff() },
                    contentAlignment = Alignment.Center,
                ) {
                    T(
                        when {
                            busy -> "چند لحظه…"
                            step == SmsOffStep.Explain -> "ارسال کد تایید"
                            else -> "تایید و خاموش کردن"
                        },
                        vz(12.5, FontWeight.ExtraBold, color = if (enabled) Pal.ink else Pal.muted3), maxLines = 1,
                    )
                }
                Box(
                    Modifier.height(46.dp).clip(RoundedCornerShape(14.dp)).background(Pal.pill)
                        .tap(enabled = !busy) { vm.cancelBasketSmsOff() }.padding(horizontal = 18.dp),
                    contentAlignment = Alignment.Center,
                ) { T("انصراف", vz(12.5, FontWeight.Bold, color = Pal.pillFg), maxLines = 1) }
            }
        }
    }
}
