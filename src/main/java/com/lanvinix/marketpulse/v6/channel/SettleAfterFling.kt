/*
 * Finishes a dismiss by sliding the photo fully off-screen in the fling's direction, then popping
 * navigation.
 */
package com.lanvinix.marketpulse.v6.channel

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableFloatState

import com.lanvinix.marketpulse.v6.NavState

/**
 * Animates the photo off-screen then pops the backstack.
 */
internal suspend fun settleAfterFling(
    dragY: Animatable<Float, AnimationVector1D>,
    velocityY: Float,
    nav: NavState,
    heightPx: MutableFloatState,
) {
    // Adds 50 ms of velocity to the offset: a dragY of -100 with velocity 3000 gives 50, so the
    // photo exits downward.
    val goingDown = (dragY.value + velocityY * 0.05f) >= 0f
    val target = if (goingDown) heightPx.floatValue else -heightPx.floatValue
    dragY.animateTo(
        target,
        animationSpec = tween(160),
    )
    nav.pop()
}
