package com.lanvinix.marketpulse.v6.portfolio

import android.view.WindowManager
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import com.lanvinix.marketpulse.net.CustomRange
import com.lanvinix.marketpulse.ui.theme.LocalAccent
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.util.Fa
import com.lanvinix.marketpulse.v6.DialogBars
import com.lanvinix.marketpulse.v6.L
import com.lanvinix.marketpulse.v6.latinDigits
import com.lanvinix.marketpulse.v6.press
import com.lanvinix.marketpulse.v6.tg

/** Picker for a custom span of 1–999 calendar or trading days; Apply hands the
 *  chosen range to [onApply] once the entered number is valid. */
@Composable
fun CustomRangeDialog(range: CustomRange?, onApply: (CustomRange) -> Unit, onDismiss: () -> Unit) {
    val seed = range?.days?.toString() ?: ""
    // The seed text starts fully selected, so the first keystroke replaces the old value instead
    // of appending to it; with no prior range the field starts empty.
    val field = remember { mutableStateOf(TextFieldValue(seed, TextRange(0, seed.length))) }
    val tradingOnly = remember { mutableStateOf(range?.trading ?: false) }
    val attempted = remember { mutableStateOf(false) }

    val requester = remember { FocusRequester() }
    val accent = LocalAccent.current
    val days = field.value.text.toIntOrNull()
    // Empty text gives null and "0" or "000" gives 0, so both are invalid; the field holds at most
    // three digits, so the upper bound only matters for inputs that bypass it.
    val valid = days != null && days in 1..999
    // The attempted flag is set even on failure so the red border and "Invalid" hint appear; valid
    // implies days is non-null.
    val apply: () -> Unit = { attempted.value = true; if (valid) onApply(CustomRange(days!!, tradingOnly.value)) }

    // The platform default width is turned off so the scrim below can fill the whole dialog
    // window.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        DialogBars()
        val view = LocalView.current
        // The window is null when the view's parent is not a DialogWindowProvider, and then the
        // soft-input mode is left as it is.
        val window = (view.parent as? DialogWindowProvider)?.window
        // This keeps the keyboard open and resizes the window, so the bottom-aligned card sits
        // above the keyboard; SideEffect reapplies it after every composition.
        SideEffect { window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE) }
        // Runs once per dialog, after the requester has been attached to the field below.
        LaunchedEffect(Unit) { requester.requestFocus() }

        CompositionLocalProvider(LocalLayoutDirection provides L.direction) {
            Box(modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = .45f)).padding(28.dp), contentAlignment = Alignment.BottomCenter) {
                Column(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(24.dp)).background(Color(0xFF1C1C1E)).padding(20.dp)) {
                    T(L.t("بازهٔ سفارشی", "Custom range"), tg(15f, FontWeight.Bold), maxLines = 1)
                    Spacer(Modifier.height(14.dp))
                    DaysField(
                        field.value,
                        { v -> field.value = v },
                        attempted.value && !valid,
                        apply,
                        modifier = Modifier.fillMaxWidth().height(50.dp).clip(RoundedCornerShape(12.dp)).border(1.dp, if (attempted.value && !valid) Color.Red.copy(.75f) else accent.copy(.42f), RoundedCornerShape(12.dp)).focusRequester(requester).padding(horizontal = 14.dp),
                    )
                    Spacer(Modifier.height(14.dp))
                    T(L.t("محور زمانی", "Timeline"), tg(11.5f, FontWeight.Medium), maxLines = 1)
                    Spacer(Modifier.height(6.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        DialogButton(L.t("تقویمی", "Calendar"), if (tradingOnly.value) Color.Gray else accent) { tradingOnly.value = false }
                        DialogButton(L.t("معاملاتی", "Trading"), if (tradingOnly.value) accent else Color.Gray) { tradingOnly.value = true }
                    }
                    Spacer(Modifier.height(20.dp))
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Spacer(Modifier.weight(1f))
                        DialogButton(L.t("صرف‌نظر", "Cancel"), Color.Gray, onClick = onDismiss)
                        // This button is dimmed while the number is invalid; the keyboard's Done
                        // action also goes through apply.
                        DialogButton(L.t("اعمال", "Apply"), accent, enabled = valid) { apply() }
                    }
                }
            }
        }
    }
}

/** Keyboard entry for the span in days. Input is reduced to at most three Latin
 *  digits; laid out LTR for the numeral, with the caret in the accent colour. */
@Composable
private fun DaysField(value: TextFieldValue, onChange: (TextFieldValue) -> Unit, invalid: Boolean, onDone: () -> Unit, modifier: Modifier = Modifier) {
    val accent = LocalAccent.current
    val v = tg(20f, FontWeight.Bold).copy(textAlign = TextAlign.Center, textDirection = TextDirection.Ltr)
    // The field is forced LTR so the digits and caret are not mirrored in RTL layouts.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        BasicTextField(value, { next ->
                val t = latinDigits(next.text).filter { it in '0'..'9' }.take(3)
                // Filtering can shorten the text, so the selection is clamped; a caret at 5 in
                // "12345" ends at 3 in "123".
                val s = next.selection.start.coerceIn(0, t.length)
                val e = next.selection.end.coerceIn(0, t.length)
                onChange(TextFieldValue(t, TextRange(s, e)))
            }, modifier,
            textStyle = v, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done), keyboardActions = KeyboardActions(onDone = { onDone() }),
            singleLine = true, cursorBrush = SolidColor(accent),
            decorationBox = { inner ->
                Box(Modifier.fillMaxWidth(), Alignment.Center) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        inner()
                        // When the field is empty the range hint wins over "Invalid", although the
                        // border still turns red after an attempt.
                        when {
                            value.text.isEmpty() -> { Spacer(Modifier.width(4.dp)); T(L.t("۱ – ۹۹۹ روز", "1 – 999 days"), v.copy(color = accent.copy(alpha = .4f)), maxLines = 1) }
                            invalid -> { Spacer(Modifier.width(4.dp)); T(L.t("نادرست", "Invalid"), tg(14.5f, FontWeight.SemiBold, Color.Red), maxLines = 1) }
                            else -> { Spacer(Modifier.width(4.dp)); T(L.t("روز", "days"), v.copy(color = accent), maxLines = 1) }
                        }
                    }
                }
            })
    }
}

@Composable
internal fun DialogButton(text: String, color: Color, enabled: Boolean = true, onClick: () -> Unit) {
    // A disabled button draws its label at 40% of its colour's alpha.
    Box(Modifier.clip(RoundedCornerShape(12.dp)).press(enabled, onClick = onClick).heightIn(min = 44.dp).padding(horizontal = 14.dp, vertical = 10.dp), Alignment.Center) {
        T(text, tg(15.5f, FontWeight.Bold, if (enabled) color else color.copy(alpha = 0.4f)), maxLines = 1)
    }
}

/**
 * The singular form is used only for exactly 1; the Persian text is the same for both counts.
 */
fun customDayUnit(trading: Boolean, n: Int): String = when {
    trading && n == 1 -> L.t("روز معاملاتی", "trading day")
    trading -> L.t("روز معاملاتی", "trading days")
    n == 1 -> L.t("روز تقویمی", "calendar day")
    else -> L.t("روز تقویمی", "calendar days")
}

/** Label for a custom range, e.g. "P/L, last 30 trading days". */
fun customRangeLabel(c: CustomRange): String =
    L.t("سود و زیان ${Fa.d(c.days)} ${customDayUnit(c.trading, c.days)} اخیر", "P/L, last ${c.days} ${customDayUnit(c.trading, c.days)}")
