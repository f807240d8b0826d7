package com.lanvinix.marketpulse.v6.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.net.Api
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.v6.GroupCard
import com.lanvinix.marketpulse.v6.GroupHeader
import com.lanvinix.marketpulse.v6.GroupNote
import com.lanvinix.marketpulse.v6.TgC
import com.lanvinix.marketpulse.v6.tg
import com.lanvinix.marketpulse.v6.tr

@Composable
private fun BasisPage(vm: AppViewModel) {
    val accent = com.lanvinix.marketpulse.v6.accent
    // Keyed on Unit, so this loads once each time the page enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.loadPriceBasis() }
    PageFrame(tr("مبنای قیمت", "Price basis")) {
        GroupHeader(tr("مبنای محاسبه", "Calculation basis"))
        GroupCard {
            // The list order sets the row order: last trade first, then closing.
            for (basis in listOf(Api.Basis.Recent, Api.Basis.Final)) {
                // No row is ticked while a switch is in flight, so the old basis never looks
                // confirmed before the new summary arrives.
                val active = vm.summaryPriceBasis == basis && !vm.priceBasisSwitching
                // Taps are ignored during a switch, so only one basis change runs at a time.
                Row(
                    Modifier.fillMaxWidth().noIndClickable { if (!vm.priceBasisSwitching) vm.setPriceBasis(basis) }.padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    T(tr(basis.titleFa, basis.titleEn), tg(15f, FontWeight.Medium))
                    // The weighted spacer pushes the tick to the trailing edge.
                    Spacer(Modifier.weight(1f))
                    if (active) T("✓", style = tg(17f, FontWeight.Bold, accent))
                }
            }
        }
        // Describes the basis the current summary was calculated with.
        val applied: Api.Basis? = vm.summaryPriceBasis
        // Branch order matters. While a switch is in flight, "Updating…" shows even if no basis
        // has been applied yet. A null basis hides the note. The fallback text wins over both
        // basis texts, whichever basis is applied.
        val appliedLabel = when {
            vm.priceBasisSwitching -> tr("در حال به‌روزرسانی…", "Updating…")
            applied == null -> null
            vm.summaryPriceBasisFallback -> tr("ارقام ثبت‌شده این جلسه فقط با قیمت آخرین معامله موجود است؛ عددهای پورتفو با همان حساب شده‌اند. از جلسه بعد قیمت پایانی هم ثبت می‌شود.", "This session's records only have last trade prices, so the portfolio figures use them. From the next session the closing price is recorded too.")
            applied == Api.Basis.Final -> tr("سود و زیان با قیمت پایانی حساب شده است.", "Profit and loss is calculated with the closing price.")
            else -> tr("سود و زیان با قیمت آخرین معامله حساب شده است.", "Profit and loss is calculated with the last trade price.")
        }
        // When there is no label, the whole row is dropped, so no empty padded gap is left.
        if (appliedLabel != null) {
            Row(
                Modifier.fillMaxWidth().padding(start = 28.dp, top = 10.dp, end = 28.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The spinner appears only with the "Updating…" label, because the first branch is
                // taken whenever switching is true.
                if (vm.priceBasisSwitching) {
                    CircularProgressIndicator(Modifier.size(14.dp), accent, strokeWidth = 1.5.dp)
                }
                T(appliedLabel, tg(13.5f, FontWeight.Medium, TgC.text2, 21f))
            }
        }
        // The error is shown apart from the label, so it can appear beside a label or with none.
        vm.priceBasisError?.let { msg ->
            T(msg, tg(13.5f, color = Pal.red, lineHeight = 21f), modifier = Modifier.padding(start = 28.dp, top = 8.dp, end = 28.dp))
        }
        GroupHeader(tr("تفاوت چیست؟", "What is the difference?"))
        GroupCard {
            Text("• " + tr("«قیمت آخرین معامله»: بر اساس آخرین معامله‌ای که برای نماد ثبت شده — نوسان بیشتر؛ برای نماد‌های بی‌معامله از قیمت پایانی استفاده می‌شود.", "“Last trade price”: based on the last trade recorded for the symbol — more volatile; for symbols without trades, the closing price is used."),
                style = tg(14f, color = TgC.text2, lineHeight = 22f))
            Text("• " + tr("«قیمت پایانی»: فقط بر اساس قیمت پایانی رسمی نماد حساب می‌شود و به آخرین معامله وابسته نیست — برای کسانی که این روش را بهتر می‌شناسند.", "“Closing price”: calculated only from the official closing price and not tied to the last trade — for those who know this method better."),
                style = tg(14f, color = TgC.text2, lineHeight = 22f))
            T(tr("تفاوت درصدی دو روش در پایان معاملات همضایع، بر اساس داده‌های چند سال ایران: سهام‌ها کمتر از ۱٪ | صندوق‌های طلا کمتر از ۰٫۴٪ | اختیار معامله تا ۳٫۵٪ | آتی سکه گاهی تا ۱۵٪ (در روزهای پر نوسان) | آتی بازارهای دیگر: کمتر از ۳٪.", "Percentage difference between the two methods at the end of the main session, based on several years of Iranian market data: stocks less than 1% | gold funds less than 0.4% | options up to 3.5% | coin futures sometimes up to 15% (on volatile days) | other futures: less than 3%."),
                style = tg(13f, color = TgC.text3, lineHeight = 20f))
        }
        GroupNote(tr(
            "این انتخاب روی «سبد مدیر» و «خرید من» هر دو اثر دارد و برای دستگاه‌های دیگر شما هم ذخیره می‌شود.",
            "This choice applies to both the manager's basket and My holdings, and is saved for your other devices too.",
        ))
    }
}
