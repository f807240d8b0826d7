/*
 * Three ways a row can fit; RowPlan falls back to Below.
 */
package com.lanvinix.marketpulse.v6.portfolio

internal enum class BeFit { Full, Short, Below }
