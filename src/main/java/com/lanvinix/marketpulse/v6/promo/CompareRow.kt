package com.lanvinix.marketpulse.v6.promo

// One comparison row: the line kind, its display name and its return.
internal class CompareRow(val kind: PromoLineKind?, val name: String, val pct: Double)
