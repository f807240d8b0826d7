/*
 * Turns Material-style SVG path strings into Compose ImageVector icons, each drawn in solid black
 * on a 960×960 viewport at a 24dp default size. Each public property is a getter, so every access
 * calls buildIcon. Only the first access for a given name parses its path; later accesses return
 * the same cached vector from the map.
 */
package com.lanvinix.marketpulse.v6.video

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/**
 * Player icons around the video, drawn as Material vector paths on a 960×960 viewport
 * and cached by name.
 */
object VideoIcons {
    // Picture-in-picture pop-out.
    val minimize: ImageVector get() = buildIcon("picture_in_picture_alt",
        "M140-160q-24 0-42-18t-18-42v-520q0-24 18-42t42-18h680q24 0 42 18t18 42v520q0 24-18 42t-42 18H140Zm0-60h680v-520H140v520Zm0 0v-520 520Zm336-45h275q12.75 0 21.38-8.63Q781-282.25 781-295v-197q0-12.75-8.62-21.38Q763.75-522 751-522H476q-12.75 0-21.37 8.62Q446-504.75 446-492v197q0 12.75 8.63 21.37Q463.25-265 476-265Zm30-60v-137h215v137H506Z")

    // Chat — a speech bubble with lines of text.
    val chat: ImageVector get() = buildIcon("chat",
        "M240-240 131-131q-14 14-32.5 6.34Q80-132.31 80-152v-668q0-24 18-42t42-18h680q24 0 42 18t18 42v520q0 24-18 42t-42 18H240Zm-26-60h606v-520H140v600l74-80Zm-74 0v-520 520Zm130-99h253q12.75 0 21.38-8.68 8.62-8.67 8.62-21.5 0-12.82-8.62-21.32-8.63-8.5-21.38-8.5H270q-12.75 0-21.37 8.68-8.63 8.67-8.63 21.5 0 12.82 8.63 21.32 8.62 8.5 21.37 8.5Zm0-130h420q12.75 0 21.38-8.68 8.62-8.67 8.62-21.5 0-12.82-8.62-21.32-8.63-8.5-21.38-8.5H270q-12.75 0-21.37 8.68-8.63 8.67-8.63 21.5 0 12.82 8.63 21.32 8.62 8.5 21.37 8.5Zm0-130h420q12.75 0 21.38-8.68 8.62-8.67 8.62-21.5 0-12.82-8.62-21.32-8.63-8.5-21.38-8.5H270q-12.75 0-21.37 8.68-8.63 8.67-8.63 21.5 0 12.82 8.63 21.32 8.62 8.5 21.37 8.5Z")

    // Share — three connected nodes.
    val share: ImageVector get() = buildIcon("share",
        "M686-80q-47.5 0-80.75-33.25T572-194q0-8 5-34L278-403q-16.28 17.34-37.64 27.17Q219-366 194-366q-47.5 0-80.75-33T80-480q0-48 33.25-81T194-594q24 0 45 9.3 21 9.29 37 25.7l301-173q-2-8-3.5-16.5T572-766q0-47.5 33.25-80.75T686-880q47.5 0 80.75 33.25T800-766q0 47.5-33.25 80.75T686-652q-23.27 0-43.64-9Q622-670 606-685L302-516q3 8 4.5 17.5t1.5 18q0 8.5-1 16t-3 15.5l303 173q16-15 36.09-23.5 20.1-8.5 43.07-8.5Q734-308 767-274.75T800-194q0 47.5-33.25 80.75T686-80Zm.04-60q22.96 0 38.46-15.54 15.5-15.53 15.5-38.5 0-22.96-15.54-38.46-15.53-15.5-38.5-15.5-22.96 0-38.46 15.54-15.5 15.53-15.5 38.5 0 22.96 15.54 38.46 15.53 15.5 38.5 15.5Zm-492-286q22.96 0 38.46-15.54 15.5-15.53 15.5-38.5 0-22.96-15.54-38.46-15.53-15.5-38.5-15.5-22.96 0-38.46 15.54-15.5 15.53-15.5 38.5 0 22.96 15.54 38.46 15.53 15.5 38.5 15.5ZM724.5-727.54q15.5-15.53 15.5-38.5 0-22.96-15.54-38.46-15.53-15.5-38.5-15.5-22.96 0-38.46 15.54-15.5 15.53-15.5 38.5 0 22.96 15.54 38.46 15.53 15.5 38.5 15.5 22.96 0 38.46-15.54ZM686-194ZM194-480Zm492-286Z")

    /**
     * Keyed only by the name passed to buildIcon, so a later call that reuses a name with a
     * different path still gets the vector built first.
     */
    private val cache = HashMap<String, ImageVector>()
    // The paths use a y-up-from-bottom origin, so the group shifts them down by the viewport height.
    private fun buildIcon(name: String, d: String): ImageVector {
        // getOrPut runs the builder lambda only when the name is absent, which keeps repeated
        // getter reads from reparsing long path strings.
        return cache.getOrPut(name) {
            // A 24dp icon over a 960-unit viewport makes one unit 0.025dp. The paths use negative
            // y values, and the 960 group shift moves them into view: a point at y -160 lands at
            // 800, which is 20dp down the icon.
            ImageVector.Builder(name, 24.dp, 24.dp, 960f, 960f)
                .addGroup(translationY = 960f)
                .addPath(pathData = addPathNodes(d), fill = SolidColor(Color.Black))
                .clearGroup()
                .build()
        }
    }
}
