/*
 * Plays the popup's closing animation and then runs a completion callback.
 */
package com.lanvinix.marketpulse.v6.promo

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

internal suspend fun closePopupAnimation(anim: Animatable<Float, AnimationVector1D>, then: () -> Unit) {
    // then() runs only after the 200 ms animation to 0 finishes, because animateTo suspends until
    // done; if cancelled, it is skipped.
    anim.animateTo(0f, tween(200, easing = FastOutSlowInEasing)); then()
}
