package com.lanvinix.marketpulse.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.lanvinix.marketpulse.ui.theme.Pal

// Kept out of the build (build-excludes.txt): nothing calls these, and the types they name
// (HoldingEditorBody, Coinpaprika, PortfolioItem) belong to a crypto-asset editor that no job uses.


/**
 * At most one dialog is open at a time. None means no dialog is shown, Add holds the Coinpaprika
 * it was opened for, and Edit holds the existing PortfolioItem.
 */
private sealed interface DialogState {
    data object None : DialogState
    data class Add(val coin: Coinpaprika) : DialogState
    data class Edit(val item: PortfolioItem) : DialogState
}

/**
 * The preview uses fixed sample values so the editor body can be rendered without a view model.
 */
@Preview(showBackground = true, backgroundColor = 0x03070D)
@Composable
private fun PreviewHoldingEditorBody() {
    MaterialTheme {
        Scaffold(containerColor = Pal.appBg) { padding ->
            HoldingEditorBody(
                editing = null, assetName = "Bitcoin", assetSymbol = "BTCUSDT",
                amountText = "0.0021", lastEditedField = 0, parErrorText = "",
                avgPrice = "", currency = "USD (dollar)", currencyError = "", currencyTouched = false,
                showSuggestions = false, allCurrencies = listOf("USD (dollar)", "IRR (rial)",
                    "EUR (euro)", "GBP (pound)"),
                purchaseDate = "2026-07-14",
                actualWhole = 0.0,
                whole = 123.456789,
                betweenSnap = null, rate1 = "", customRate = "",
                legendLines = emptyList(), parError = false, canSave = true,
                dateError = false, dateHasValidationError = false, dateOnlyMode = false,
                datePlaceholder = "1441/6/3",
                loading = false, saving = false, error = "", padding = padding,
                onAmountVm = {}, onAvgChange = {}, onCurrencyChange = {}, onDateChange = {},
                onToggleWhole = {}, onSetMode = {}, onRate1Change = {}, onCustomChange = {},
                onAutoAvg = {}, onSave = {}, onDelete = null
            )
        }
    }
}
