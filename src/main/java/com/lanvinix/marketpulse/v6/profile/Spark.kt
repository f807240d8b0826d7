/*
 * Immutable value holding a position, size and phase, all as Floats.
 */
package com.lanvinix.marketpulse.v6.profile

class Spark(
    val x: Float,
    val y: Float,
    val size: Float,
    val phase: Float,
)
