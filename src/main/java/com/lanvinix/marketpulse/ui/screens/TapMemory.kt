/*
 * Plain mutable holder for an Int side, a Long and an optional Job.
 */
package com.lanvinix.marketpulse.ui.screens

import kotlinx.coroutines.Job

internal class TapMemory {
    var lastSide = 0
    var lastAt = 0L
    var pending: Job? = null
}
