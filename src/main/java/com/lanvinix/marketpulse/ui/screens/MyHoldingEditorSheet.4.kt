package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.net.BuyPricePlan
import com.lanvinix.marketpulse.net.MyHolding
import com.lanvinix.marketpulse.ui.PrefillPrice
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.vz
import com.lanvinix.marketpulse.util.Fa
import com.lanvinix.marketpulse.v6.L
import java.math.BigDecimal

/**
 * Hint under the buy-price field. While the price is untouched, it also mentions the plan's old
 * separate commission that is now folded into the price.
 */
private fun buyPriceHint(
    plan: BuyPricePlan?,
    priceTouched: Boolean,
    qtyTouched: Boolean,
): String {
    val base = L.t(
        "قیمت سر به سر کارگزاری شما، که کارمزد خرید داخلش است.",
        "Your broker's breakeven price, which already includes the buy commission.",
    )
    // Any price edit, or a missing plan or fee, returns the base text alone.
    val foldedFee = plan?.foldedFeeToman?.takeIf { !priceTouched } ?: return base
    val fee = Fa.money(foldedFee)
    // Once quantity is edited, the sentence saying the amount paid does not change is dropped.
    return base + "\n" + if (qtyTouched) {
        L.t(
            "کارمزد جدای قبلی این ردیف (" + fee +
                " تومان) هم داخل همین عدد است.",
            "This row's old separate commission (" + fee + " toman) is inside this number too.",
        )
    } else {
        L.t(
            "کارمزد جدای قبلی این ردیف (" + fee +
                " تومان) هم داخل همین عدد است؛ پول داده‌شده عوض نمی‌شود.",
            "This row's old separate commission (" + fee +
                " toman) is inside this number too; the amount paid does not change.",
        )
    }
}

/**
 * Hint under the sell-price field. For a closed row whose price is untouched, it also mentions the
 * row's old separate sell commission when that is above zero.
 */
fun sellPriceHint(row: MyHolding?, priceTouched: Boolean): String {
    val base = L.t(
        "پولی که بعد از کم شدن کارمزد فروش برای هر سهم به دستتان رسیده؛ کارگزاری نشانش می‌دهد. کارمزد را جدا وارد نکنید.",
        "The money you got per share after the sell commission; your broker shows it. Do not enter the commission separately.",
    )
    // The extra line appears only for a closed row with an untouched price and a fee above zero. A
    // null or zero fee leaves just the base text.
    val sellFee = row?.takeIf { it.closed && !priceTouched }?.sellFeeResolved?.takeIf { it > 0.0 }
    return if (sellFee == null) {
        base
    } else {
        base + "\n" + L.t(
            "کارمزد فروش جدای قبلی این ردیف (" + Fa.money(sellFee) + " تومان) از همین عدد کم شده؛ پول برگشتی عوض نمی‌شود.",
            "This row's old separate sell commission (" + Fa.money(sellFee) + " toman) is already taken out of this number; the money received does not change.",
        )
    }
}

private fun prefillPriceHint(kind: PrefillPrice): String = when (kind) {
    PrefillPrice.Board -> L.t(
        "این عدد قیمت تابلو است و کارمزد ندارد؛ قیمت سر به سر کارگزاری خودتان را بنویسید.",
        "This is the board price, without commission. Enter your broker's breakeven price.",
    )
    PrefillPrice.ManagerBuy -> L.t(
        "این عدد قیمت سر به سر مدیر است؛ قیمت سر به سر کارگزاری خودتان را بنویسید.",
        "This is the manager's breakeven price. Enter your broker's breakeven price.",
    )
}

/** A real number as a comma-free entry string (drops `.0`; blank for non-finite). */
fun numText(v: Double): String = when {
    // NaN and infinities leave the field empty instead of showing their text.
    !v.isFinite() -> ""
    // Whole values print without a fraction: 12.0 gives "12". Values outside the Long range clamp
    // in toLong, fail this check and go to the BigDecimal branch.
    v == v.toLong().toDouble() -> v.toLong().toString()
    else -> BigDecimal(v.toString()).stripTrailingZeros().toPlainString()
}

@Composable fun FieldLabel(text: String) {
    T(text, vz(
        size = 11.0,
        weight = FontWeight.Bold,
        color = Pal.muted
    ))
    Spacer(Modifier.height(7.dp))
}
