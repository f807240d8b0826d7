/*
 * Four time spans from day to year, each with a Persian label.
 */
package com.lanvinix.marketpulse.data

enum class TimeFrame(val label: String) {
    Day("روز"), Week("هفته"), Month("ماه"), Year("سال")
}
