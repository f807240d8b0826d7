/*
 * Builds a few 24dp vector icons from SVG path strings. Each icon is created on first access and
 * then reused. createIcon turns a path string into one black-filled path on a 24 by 24 viewport,
 * so path coordinates map one to one onto the default size.
 */
package com.lanvinix.marketpulse.v6.stories

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

object StoryIcons {
    /**
     * The lazy delegate defers parsing the path until the first read and caches the resulting
     * ImageVector for later reads.
     */
    val volumeUp: ImageVector by lazy {
        createIcon(
            "story_volume_up",
            "M3 9v6h4l5 5V4L7 9H3zm13.5 3c0-1.77-1.02-3.29-2.5-4.03v8.05c1.48-.73 2.5-2.25 2.5-4.02zM14 3.23v2.06c2.89.86 5 3.54 5 6.71s-2.11 5.85-5 6.71v2.06c4.01-.91 7-4.49 7-8.77s-2.99-7.86-7-8.77z"
        )
    }

    val alignCenter: ImageVector by lazy {
        createIcon(
            "story_align_center",
            "M7 15v2h10v-2H7zm-4 6h18v-2H3v2zm0-8h18v-2H3v2zm4-6v2h10V7H7zM3 3v2h18V3H3z"
        )
    }

    val alignLeft: ImageVector by lazy {
        createIcon(
            "story_align_left",
            "M15 15H3v2h12v-2zm0-8H3v2h12V7zM3 13h18v-2H3v2zm0 8h18v-2H3v2zM3 3v2h18V3H3z"
        )
    }

    val alignRight: ImageVector by lazy {
        createIcon(
            "story_align_right",
            "M3 21h18v-2H3v2zm6-4h12v-2H9v2zm-6-4h18v-2H3v2zm6-4h12V7H9v2zM3 3v2h18V3H3z"
        )
    }

    val textAdd: ImageVector by lazy {
        createIcon(
            "story_text_add",
            "M2.5 4v3h5v12h3V7h5V4h-13zm19 5h-9v3h3v7h3v-7h3V9z"
        )
    }

    /**
     * The string d must be valid SVG path data, since addPathNodes parses it.
     */
    private fun createIcon(name: String, d: String): ImageVector {
        return ImageVector.Builder(
            name = name,
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f
        ).apply {
            // Only one path is added, so each icon is a single shape with one fill.
            addPath(
                pathData = addPathNodes(d),
                fill = SolidColor(Color.Black)
            )
        }.build()
    }
}
