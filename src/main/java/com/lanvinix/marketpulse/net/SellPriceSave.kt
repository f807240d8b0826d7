package com.lanvinix.marketpulse.net

/** قیمت فروش و اینکه کارمزد پاک شود یا نه. */
data class SellPriceSave(val sellPrice: Double, val clearFee: Boolean)
