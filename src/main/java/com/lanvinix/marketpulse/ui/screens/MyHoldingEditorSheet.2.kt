package com.lanvinix.marketpulse.ui.screens

import androidx.compose.runtime.MutableState
import com.lanvinix.marketpulse.net.Api
import com.lanvinix.marketpulse.net.BuyPriceSave
import com.lanvinix.marketpulse.net.MyHolding
import com.lanvinix.marketpulse.net.MyHoldingInput
import com.lanvinix.marketpulse.net.SellDateOp
import com.lanvinix.marketpulse.net.SellInput
import com.lanvinix.marketpulse.net.SellPriceSave
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.MyHoldingPrefill
import com.lanvinix.marketpulse.util.Jalali

private fun symbolText(state: MutableState<String>): String = state.value

private fun quantityText(state: MutableState<String>): String = state.value

private fun priceText(state: MutableState<String>): String = state.value

private fun feeText(state: MutableState<String>): String = state.value

private fun commissionText(state: MutableState<String>): String = state.value

private fun sellEnabled(state: MutableState<Boolean>): Boolean = state.value

private fun setSellEnabled(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun noteText(state: MutableState<String>): String = state.value

private fun buyDayText(state: MutableState<String>): String = state.value

private fun buyMonthText(state: MutableState<String>): String = state.value

private fun buyYearText(state: MutableState<String>): String = state.value

private fun sellDayText(state: MutableState<String>): String = state.value

private fun sellMonthText(state: MutableState<String>): String = state.value

private fun sellYearText(state: MutableState<String>): String = state.value

private fun symbolHits(state: MutableState<List<Api.SymbolHit>>): List<Api.SymbolHit> = state.value

private fun confirmOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setConfirmOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Keeps the stored instant when the typed date still matches it; today's date gets the
// current time, any other date its own epoch.
private fun resolveBuyEpochMs(
    cleared: Boolean,
    editing: MyHolding?,
    prefill: MyHoldingPrefill?,
    y: MutableState<String>,
    m: MutableState<String>,
    d: MutableState<String>,
): Long? {
    // A cleared date yields null even if the day, month and year fields still hold text.
    if (cleared) return null
    // Any non-numeric field, or a date that Jalali.jalaliToEpochMs rejects, yields null.
    val dd = buyDayText(d).toIntOrNull() ?: return null
    val mm = buyMonthText(m).toIntOrNull() ?: return null
    val yy = buyYearText(y).toIntOrNull() ?: return null
    val typed = Jalali.jalaliToEpochMs(yy, mm, dd) ?: return null
    // A holding being edited takes precedence over the prefill.
    val existing = editing?.buyDateMs ?: prefill?.buyDateMs
    if (existing != null) {
        val (ey, em, ed) = Jalali.jalaliAt(existing)
        // Checking the stored date first keeps its original time of day, so saving without
        // touching the date leaves the instant unchanged. This check also wins over the today
        // check below.
        if (ey == yy && em == mm && ed == dd) return existing
    }
    val (ty, tm, td) = Jalali.todayJalali()
    return if (ty == yy && tm == mm && td == dd) System.currentTimeMillis() else typed
}

// Same rule as the buy date, matched against the holding's stored sell date.
private fun resolveSellEpochMs(
    editing: MyHolding?,
    y: MutableState<String>,
    m: MutableState<String>,
    d: MutableState<String>,
): Long? {
    val dd = sellDayText(d).toIntOrNull() ?: return null
    val mm = sellMonthText(m).toIntOrNull() ?: return null
    val yy = sellYearText(y).toIntOrNull() ?: return null
    val typed = Jalali.jalaliToEpochMs(yy, mm, dd) ?: return null
    // The stored sell date is an ISO string, so it is turned into epoch ms before the comparison.
    val existing = editing?.sellDate?.let { Jalali.epochOfIso(it) }
    if (existing != null) {
        val (ey, em, ed) = Jalali.jalaliAt(existing)
        if (ey == yy && em == mm && ed == dd) return existing
    }
    val (ty, tm, td) = Jalali.todayJalali()
    return if (ty == yy && tm == mm && td == dd) System.currentTimeMillis() else typed
}

// Closes the editor only when nothing has been typed into the main fields.
private fun dismissIfEmpty(
    keepOpen: Boolean,
    viewModel: AppViewModel,
    symbol: MutableState<String>,
    quantity: MutableState<String>,
    price: MutableState<String>,
) {
    // All three main fields must be blank, and keepOpen overrides even that.
    if (!keepOpen && symbolText(symbol).isBlank() && quantityText(quantity).isBlank() && priceText(price).isBlank()) {
        viewModel.closeMyHoldingEditor()
    }
}

private fun saveHolding(
    canSave: Boolean,
    sellNow: Boolean,
    editing: MyHolding?,
    viewModel: AppViewModel,
    sellQty: Double,
    sellPrice: Double,
    sellDateMs: Long?,
    buySave: BuyPriceSave,
    sellSave: SellPriceSave,
    quantity: Double,
    buyDateCleared: Boolean,
    symbol: MutableState<String>,
    note: MutableState<String>,
    prefill: MyHoldingPrefill?,
    buyYear: MutableState<String>,
    buyMonth: MutableState<String>,
    buyDay: MutableState<String>,
    sellAlso: MutableState<Boolean>,
    sellYear: MutableState<String>,
    sellMonth: MutableState<String>,
    sellDay: MutableState<String>,
) {
    if (!canSave) return
    // Selling an existing holding is sent as a sale instead of a save.
    if (sellNow && editing != null) {
        // Only sell quantity, price and date are sent on this path. Edits to the symbol, note, buy
        // date or fee fields are not part of SellInput.
        viewModel.sellMyHolding(editing.id, SellInput(sellQty, sellPrice, sellDateMs, null, null))
        return
    }
    // Sell price, sell date and sellClearFee take effect only while the sell toggle is on. When
    // the toggle is off, or the sell date does not parse, sellDate is SellDateOp.Keep rather than
    // a new value.
    viewModel.saveMyHolding(
        id = editing?.id,
        input = MyHoldingInput(
            symbol = symbolText(symbol).trim(),
            quantity = quantity,
            buyPrice = buySave.buyPrice,
            feePercent = buySave.feePercent,
            feeAmount = buySave.feeAmount,
            note = noteText(note).trim().ifBlank { null },
            buyDateMs = resolveBuyEpochMs(
                cleared = buyDateCleared,
                editing = editing,
                prefill = prefill,
                y = buyYear,
                m = buyMonth,
                d = buyDay,
            ),
            buyDateClear = buyDateCleared,
            sellPrice = if (sellEnabled(sellAlso)) sellSave.sellPrice else null,
            sellDate = resolveSellEpochMs(editing, sellYear, sellMonth, sellDay).let { sellMs ->
                if (sellMs != null && sellEnabled(sellAlso)) SellDateOp.At(sellMs) else SellDateOp.Keep
            },
            sellClearFee = sellEnabled(sellAlso) && sellSave.clearFee,
        ),
    )
}
