package com.lanvinix.marketpulse.net

import java.math.BigDecimal
import java.math.RoundingMode

private const val MAX_PRICE_RIAL = 100_000_000.0

/** حداکثر تعداد گام‌های ULP در جست‌وجوی قیمت تعادلی. */
private const val BREAKEVEN_SEARCH_ULPS = 64

/** هزینهٔ سرور: q*buy/10 به‌علاوهٔ کارمزد. */
private fun serverCost(quantity: Double, buyPrice: Double, feeResolved: Double): Double {
    // Cost is in ten-rial units. For example, 100 shares at 1000 rial with fee 50 gives 10000 + 50
    // = 10050.
    return quantity * buyPrice / 10.0 + feeResolved
}

/** آیا این ردیف کارمزد جداگانه دارد؟ */
val MyHolding.hasSeparateFee: Boolean
    get() = feeResolved > 0.0 || (feePercent ?: 0.0) > 0.0 || (feeAmount ?: 0.0) > 0.0

/** قیمت ریالی بدون کارمزد که هزینهٔ سرورش نزدیک‌ترین مقدار به هزینهٔ خرید به‌علاوهٔ کارمزد است. */
fun breakevenRialOf(quantity: Double, buyPrice: Double, feeResolved: Double): Double? {
    if (!quantity.isFinite() || quantity <= 0.0 || !buyPrice.isFinite() || buyPrice <= 0.0) return null
    if (!feeResolved.isFinite() || feeResolved <= 0.0) return buyPrice
    val goal = serverCost(quantity, buyPrice, feeResolved)
    // This is the fee-free price whose cost equals goal on paper. In the example above, 10 × 10050
    // / 100 = 1005.
    val start = 10.0 * goal / quantity
    if (!start.isFinite() || start <= 0.0) return null

    // Step one ULP at a time in both directions and keep the closest candidate.
    var bestInput = start
    var bestCostDistance = kotlin.math.abs(serverCost(quantity, bestInput, 0.0) - goal)
    var answer = start
    var foundExact = answer
    var iterations = 0
    // Rounding can keep the cost off goal. The search stops on an exact hit or after 64 steps each
    // way.
    while (bestCostDistance > 0.0 && iterations < BREAKEVEN_SEARCH_ULPS) {
        answer = Math.nextDown(answer)
        foundExact = Math.nextUp(foundExact)
        for (candidate in doubleArrayOf(answer, foundExact)) {
            val costDistance = kotlin.math.abs(serverCost(quantity, candidate, 0.0) - goal)
            // Strict comparison keeps the earlier candidate on a tie, and the downward one is
            // checked first.
            if (costDistance < bestCostDistance) {
                bestInput = candidate
                bestCostDistance = costDistance
            }
        }
        iterations++
    }
    return bestInput
}

/** آیا قیمت بدون کارمزد دقیقاً همان هزینهٔ سرور خرید با کارمزد را می‌سازد؟ */
fun isExactBreakeven(
    quantity: Double,
    buyPrice: Double,
    feeResolved: Double,
    breakeven: Double,
): Boolean = serverCost(quantity, breakeven, 0.0) == serverCost(quantity, buyPrice, feeResolved)

/** متن ریال با حداکثر دو رقم اعشار و بدون صفرهای انتهایی. */
fun priceFieldText(rial: Double): String = if (rial.isFinite()) {
    // toString gives the shortest decimal, so binary noise is not rounded. 1500.0 becomes "1500"
    // and 1234.565 becomes "1234.57".
    BigDecimal(rial.toString()).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()
} else {
    ""
}

fun buyPricePlanOf(row: MyHolding?, boughtToday: Boolean): BuyPricePlan? {
    if (row == null) return null
    if (!row.hasSeparateFee) {
        return BuyPricePlan(row.buyPrice, priceFieldText(row.buyPrice), null, null)
    }
    val feeResolved = row.feeResolved.takeIf { it > 0.0 }
    val breakeven = breakevenRialOf(row.quantity, row.buyPrice, row.feeResolved)
    // The order sets priority: a missing breakeven, then a same-day buy, then a corporate event,
    // then range or inexact cost.
    val blocker = if (breakeven == null) {
        FeeKeep.NotExact
    } else if (boughtToday) {
        FeeKeep.BoughtToday
    } else if (row.pendingEventId != null || row.lastEventNote != null) {
        FeeKeep.CorporateEvent
    } else if (
        breakeven > MAX_PRICE_RIAL ||
        !isExactBreakeven(row.quantity, row.buyPrice, row.feeResolved, breakeven)
    ) {
        FeeKeep.NotExact
    } else {
        null
    }
    val exact = breakeven ?: row.buyPrice
    return BuyPricePlan(exact, priceFieldText(exact), feeResolved, blocker)
}

/**
 * تصمیم ذخیرهٔ قیمت خرید و کارمزد جداگانه.
 *
 * وقتی کاربر قیمت را دست نزده و پلن کارمزد را نگه می‌دارد، قیمت خرید ردیف با
 * کارمزد مطلق یا درصدی آن ذخیره می‌شود؛ اگر پلن کارمزد را نگه ندارد قیمت
 * تعادلی دقیق ذخیره می‌شود، و اگر قیمت دست خورده باشد قیمت واردشده.
 */
fun buyPriceSaveOf(
    plan: BuyPricePlan?,
    row: MyHolding?,
    priceTouched: Boolean,
    qtyTouched: Boolean,
    typedRial: Double,
): BuyPriceSave {
    if (plan == null || row == null || priceTouched) return BuyPriceSave(typedRial, null, null)
    // A blocked plan keeps the row's price and fee. A quantity edit lifts only the NotExact block.
    if (
        plan.keepFee != null &&
        (!qtyTouched || plan.keepFee != FeeKeep.NotExact)
    ) {
        val feeAmount = row.feeAmount
        // A stored fee amount, even zero, wins over a percent. A non-positive value is sent as
        // null.
        return if (feeAmount != null) {
            BuyPriceSave(row.buyPrice, null, feeAmount.takeIf { it > 0.0 })
        } else {
            BuyPriceSave(row.buyPrice, row.feePercent?.takeIf { it > 0.0 }, null)
        }
    }
    return BuyPriceSave(plan.exact, null, null)
}

/** قیمت خالص فروش به ریال پس از کسر کارمزد فروش. */
fun netSellRialOf(
    quantity: Double,
    sellPrice: Double,
    sellFeeResolved: Double,
): Double? {
    if (
        !quantity.isFinite() || quantity <= 0.0 ||
        !sellPrice.isFinite() || sellPrice <= 0.0
    ) {
        return null
    }
    if (!sellFeeResolved.isFinite() || sellFeeResolved <= 0.0) {
        return sellPrice
    }

    // The fee is in ten-rial units. For example, 100 shares at 1000 with fee 50 nets 9950, which
    // is 995 rial each.
    val grossTenRials = quantity * sellPrice / 10.0
    val netTenRials = grossTenRials - sellFeeResolved
    val netRial = netTenRials * 10.0 / quantity

    // Returns null when the fee takes all of the proceeds.
    return netRial.takeIf { it.isFinite() && it > 0.0 }
}

/**
 * رفتار ذخیرهٔ قیمت فروش را در یک جا تعریف می‌کند.
 *
 * وقتی ردیف بسته است، قیمت فروش و کارمزد فروش دارد و کاربر قیمت را دست
 * نزده، قیمت فروش ردیف بدون پاک کردن کارمزد ذخیره می‌شود؛ در غیر این صورت
 * قیمت واردشده ذخیره و کارمزد فروش پاک می‌شود.
 */
fun sellPriceSaveOf(
    row: MyHolding?,
    priceTouched: Boolean,
    typedNetRial: Double,
): SellPriceSave {
    val derivedNet = row?.sellPrice
    if (
        row?.closed == true &&
        derivedNet != null &&
        row.sellFeeResolved > 0.0 &&
        !priceTouched
    ) {
        return SellPriceSave(derivedNet, false)
    }
    return SellPriceSave(typedNetRial, true)
}
