package com.lanvinix.marketpulse.v6.server

/** A horizontal extent given by its [left] and [right] edges. */
class Extent(val left: Float, val right: Float)
