package com.lanvinix.marketpulse.v6.promo

import androidx.compose.ui.text.TextLayoutResult

/** Text layouts for one tooltip row. */
class TipRow(val color: Long, val name: TextLayoutResult, val value: TextLayoutResult)
