package com.lanvinix.marketpulse.net

/** Why an xlsx line was left out. */
enum class DaraSkip { NoSymbol, NoQuantity, Total }
