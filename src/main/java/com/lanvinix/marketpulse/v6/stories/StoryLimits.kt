/*
 * Holds story size, duration, lifetime and display limits, with defaults when no values are given.
 */
package com.lanvinix.marketpulse.v6.stories

data class StoryLimits(
    val photoBytes: Long = 10485760L,
    val videoBytes: Long = 52428800L,
    val videoSec: Int = 60,
    val hours: List<Int> = listOf(6, 12, 24, 48),
    val hoursDefault: Int = 24,
    val displayMin: Int = 3,
    val displayMax: Int = 15,
    val displayDefault: Int = 6,
)
