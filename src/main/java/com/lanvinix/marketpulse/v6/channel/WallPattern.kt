package com.lanvinix.marketpulse.v6.channel

import kotlin.math.sqrt

/**
 * Repeating wallpaper motifs: [w] × [h] is the tile size, [stroke] the line
 * width (0f for [Dots]).
 */
enum class WallPattern(val w: Float, val h: Float, val stroke: Float) {
    Doodles(260f, 520f, 2.2f), Dots(24f, 24f, 0f), Grid(96f, 96f, 0.8f), Waves(120f, 36f, 1.5f),
    /**
     * Tile is 3 × 16 wide and √3 × 16 ≈ 27.7 tall, the repeat of hexagons with side 16.
     */
    Hex(48f, sqrt(3f) * 16f, 1.2f),
    Diamonds(28f, 28f, 1.1f),
    Icons(150f, 150f, 1.6f),
    Chevron(48f, 24f, 1.5f),
}
