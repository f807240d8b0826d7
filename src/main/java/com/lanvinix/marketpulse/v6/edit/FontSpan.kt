package com.lanvinix.marketpulse.v6.edit

import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.MetricAffectingSpan

/** Applies [face] to the spanned text when measuring and drawing. */
internal class FontSpan(private val face: Typeface) : MetricAffectingSpan() {
    /**
     * Measuring and drawing must use the same face, or laid-out widths won't match glyphs.
     */
    override fun updateMeasureState(paint: TextPaint) { paint.typeface = face }
    override fun updateDrawState(paint: TextPaint) { paint.typeface = face }
}
