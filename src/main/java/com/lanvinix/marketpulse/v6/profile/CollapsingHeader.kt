package com.lanvinix.marketpulse.v6.profile

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource

/**
 * Tracks how far the profile's header is collapsed.
 *
 * - Scrolling the list up moves [offset] 1:1 until it reaches `-`[limit].
 * - Scrolling back down, with whatever the list leaves unconsumed, brings the header back.
 *
 * [offset] is negative (pixels scrolled up past the top). State is snapshot-backed so readers
 * see every change.
 */
internal class CollapsingHeader {

    private var heightState by mutableIntStateOf(0)

    /** Cumulative scroll-up amount, clamped to [-height, 0]. 0 = fully shown. */
    private var offsetState by mutableFloatStateOf(0f)

    /** Part of the header that scrolling alone leaves in view; see [limit]. */
    var slack by mutableFloatStateOf(0f)

    /** True header height in px (0 until first measured). */
    val height: Int get() = heightState

    /** Current scroll position; 0 = fully shown, [-height] = fully hidden. */
    val offset: Float get() = offsetState

    /** How far scrolling may collapse the header: height - [slack], never negative. */
    val limit: Float get() = (height - slack).coerceAtLeast(0f)

    /** 0 = shown → 1 = fully hidden. */
    val fraction: Float
        get() = if (height <= 0) 0f else (-offset / height).coerceIn(0f, 1f)

    // Vertical span of the name text inside the header, in px. Set by the header; zero until
    // measured.
    private var nameTop by mutableFloatStateOf(0f)
    private var nameBottom by mutableFloatStateOf(0f)
    fun onNameSpan(top: Float, bottom: Float) { nameTop = top; nameBottom = bottom }

    /**
     * Title visibility 0..1: rises from 0 to 1 while the scroll passes the name's span.
     * Falls back to the 60-100% window of [fraction] before the span is measured.
     */
    val titleAlpha: Float
        get() {
            // With the name at 40..80 px, offset -60 gives alpha 0.5; in the fallback, fraction
            // 0.8 also gives 0.5.
            val span = nameBottom - nameTop
            return if (span <= 0f) ((fraction - 0.6f) / 0.4f).coerceIn(0f, 1f)
            else ((-offset - nameTop) / span).coerceIn(0f, 1f)
        }

    fun onMeasured(h: Int) {
        if (h == height) return
        heightState = h
        // Re-clamp so a shorter header never leaves offset beyond it: -200 with h 150 becomes
        // -150.
        offsetState = offsetState.coerceIn(-h.toFloat(), 0f)
    }

    /** Applies a scroll delta (negative = up); returns the portion actually consumed. */
    fun consume(dy: Float): Float {
        val previous = offsetState
        val lower = minOf(-limit, previous) // an offset already past the limit is kept, not snapped back
        // With height 150 and slack 50 the limit is 100: from -120, dy -10 stays at -120 and dy
        // +30 gives -90.
        offsetState = (previous + dy).coerceIn(lower, 0f)
        // Returns the real change, 0 at a bound, so the list receives the rest.
        return offsetState - previous
    }

    fun snapTo(v: Float) {
        // Clamps to the full height, not limit, so a snap can also hide the slack part.
        offsetState = v.coerceIn(-heightState.toFloat(), 0f)
    }

    val connection: NestedScrollConnection = object : NestedScrollConnection {
        override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
            // Upward scroll collapses the header before the list moves, while downward scroll goes
            // to the list first.
            if (available.y >= 0f) return Offset.Zero
            return Offset(0f, consume(available.y))
        }

        // The header only comes back with the downward scroll the list left unconsumed.
        override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
            if (available.y <= 0f) return Offset.Zero
            return Offset(0f, consume(available.y))
        }
    }
}
