/*
 * Fixed set of four visual styles a button can take.
 */
package com.lanvinix.marketpulse.net

enum class ButtonStyle { Primary, Secondary, Ghost, Danger }
