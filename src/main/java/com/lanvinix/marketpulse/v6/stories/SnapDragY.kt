/*
 * Sets the offset to pullDistance at once, stopping any running animation instead of animating.
 */
package com.lanvinix.marketpulse.v6.stories

import androidx.compose.animation.core.Animatable

internal suspend fun dragTo(
    anim: Animatable<Float, *>,
    pullDistance: Float
) {
    anim.snapTo(pullDistance)
}
