/*
 * Orders map entries by their Long value, smallest first, ignoring the keys.
 */
package com.lanvinix.marketpulse.ui

internal class TermsTicksComparator : Comparator<Map.Entry<*, Long>> {
    override fun compare(a: Map.Entry<*, Long>, b: Map.Entry<*, Long>) =
        compareValues(a.value, b.value)
}
