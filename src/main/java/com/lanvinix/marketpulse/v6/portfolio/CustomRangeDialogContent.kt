package com.lanvinix.marketpulse.v6.portfolio

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

import com.lanvinix.marketpulse.ui.components.SegmentButton
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.util.Fa
import com.lanvinix.marketpulse.v6.TgC
import com.lanvinix.marketpulse.v6.VSpace
import com.lanvinix.marketpulse.v6.tg
import com.lanvinix.marketpulse.v6.tr

/** Content of the custom day-range dialog: a day count field, a calendar/trading
 *  day choice with its explanation, and the cancel/show buttons. */
private class CustomRangeDialogContent(
    private val valid: Boolean,
    private val submit: () -> Unit,
    private val focus: FocusRequester,
    private val input: MutableState<TextFieldValue>,
    private val tried: MutableState<Boolean>,
    private val trading: MutableState<Boolean>,
    private val accent: Long,
    private val onDismiss: () -> Unit,
) : @Composable () -> Unit {
    @Composable override fun invoke() =
        Box(Modifier.fillMaxWidth().padding(horizontal = 28.dp), contentAlignment = Alignment.Center) {
        // Shadow comes before clip so it is drawn outside the rounded outline. With clip first,
        // the shadow would be cut away.
        Column(Modifier.widthIn(max = 420.dp).fillMaxWidth()
            .shadow(18.dp, RoundedCornerShape(22.dp), clip = false).clip(RoundedCornerShape(22.dp))
            .background(TgC.card).padding(start = 22.dp, top = 20.dp, end = 22.dp, bottom = 10.dp)) {
            T(tr("بازه دلخواه", "Custom range"), tg(19f, FontWeight.Bold))
            VSpace(6.dp)
            T(tr("سود و زیان چند روز اخیر را می‌خواهید؟ عدد را بنویسید و نوع روز را انتخاب کنید.",
                "Profit and loss of how many recent days? Type the number and pick the kind of day."),
                tg(14f, color = TgC.text2, lineHeight = 21f))
            VSpace(14.dp)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Any edit clears tried, so the error hides while typing and shows again only
                // after a failed submit.
                DaysField(input.value, { input.value = it; tried.value = false }, tried.value && !valid,
                    submit, Modifier.weight(1f).focusRequester(focus))
                Spacer(Modifier.width(10.dp))
                T(tr("روز", "days"), tg(16f, FontWeight.SemiBold, TgC.text2), maxLines = 1)
            }
            VSpace(12.dp)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Both segments share the one trading flag, so exactly one is always selected.
                SegmentButton(tr("روز تقویمی", "Calendar days"), !trading.value, Modifier.weight(1f)) { trading.value = false }
                SegmentButton(tr("روز معاملاتی", "Trading days"), trading.value, Modifier.weight(1f)) { trading.value = true }
            }
            VSpace(8.dp)
            // The explanation follows the selected day kind and changes as soon as trading flips.
            T(
                if (trading.value) tr(
                    "فقط روزهایی شمرده می‌شوند که بازار باز بوده. سود و زیان از پایان جلسه پیش از این روزها حساب می‌شود.",
                    "Only days the market was open are counted. The result is measured from the close of the session before them.")
                else tr(
                    "همه روزها شمرده می‌شوند، با آخر هفته و تعطیلی‌ها. مثلا 30 روز تقویمی یعنی حدود یک ماه.",
                    "Every day is counted, weekends and holidays included. For example 30 calendar days is about one month."),
                tg(12.5f, color = TgC.text2, lineHeight = 19f),
            )
            // Same condition as the field's error flag, so this hint and the field's error state
            // appear together.
            if (tried.value && !valid) {
                VSpace(6.dp)
                T(tr("عددی از ${Fa.d(1)} تا ${Fa.d(999)} بنویسید.",
                    "Type a number from 1 to 999."),
                    tg(12.5f, FontWeight.SemiBold, Pal.red, 19f))
            }
            VSpace(10.dp)
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // Takes all free width so both buttons sit at the end of the row.
                Spacer(Modifier.weight(1f))
                DialogButton(tr("انصراف", "Cancel"), accent, onClick = onDismiss)
                // Enabled on any non-empty text, not on valid, so out-of-range numbers still reach
                // submit.
                DialogButton(tr("نمایش", "Show"), accent, enabled = input.value.text.isNotEmpty(), onClick = submit)
            }
        }
        }
}
