/*
 * Fixed text sizes as Double constants, from Micro at 11.5 to Hero at 27.0.
 */
package com.lanvinix.marketpulse.ui.theme

/** Typography sizes. */
object Sz {
    const val Micro = 11.5
    const val Label = 13.5
    const val Caption = 13.0
    const val Body = 14.5
    const val Title = 16.0
    const val Head = 17.5
    const val Display = 21.0
    const val Hero = 27.0
}
