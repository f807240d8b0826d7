/*
 * Lists the three sides a signal can have: Buy, Sell or Watch.
 */
package com.lanvinix.marketpulse.net

enum class SignalSide { Buy, Sell, Watch }
