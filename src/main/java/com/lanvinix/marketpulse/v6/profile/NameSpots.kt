package com.lanvinix.marketpulse.v6.profile

import androidx.compose.ui.layout.LayoutCoordinates

// مختصات چیدمان ریشه و سطر نام
internal class NameSpots {
    /**
     * Stays null until assigned, so readers must handle a missing layout.
     */
    var root: LayoutCoordinates? = null
    var name: LayoutCoordinates? = null
}
