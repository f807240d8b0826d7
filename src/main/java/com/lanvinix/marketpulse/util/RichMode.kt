package com.lanvinix.marketpulse.util

/**
 * Defines how rich text should be rendered.
 */
enum class RichMode {
    Display,

    Compact,

    Editor,
}
