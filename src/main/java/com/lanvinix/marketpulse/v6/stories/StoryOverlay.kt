package com.lanvinix.marketpulse.v6.stories

/** One text overlay placed on a story. */
data class StoryOverlay(
    val text: String,
    val x: Float = 0.5f,
    val y: Float = 0.5f,
    val scale: Float = 1f,
    val rot: Float = 0f,
    val color: String = "#FFFFFF",
    val bg: String = "none",
    val bgColor: String? = null,
    val font: String? = null,
    val align: String = "center",
    val wrap: Float? = null,
    val key: Long = 0L,
)
