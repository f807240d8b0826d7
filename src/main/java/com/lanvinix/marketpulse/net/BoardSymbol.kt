package com.lanvinix.marketpulse.net

/** One boardlist row; `fullName` is the company name. */
data class BoardSymbol(val name: String, val fullName: String)
