/*
 * Marker object used as the layoutId that tags a bubble's text child.
 */
package com.lanvinix.marketpulse.v6.server

/**
 * The measure policy matches only the first child tagged with this.
 */
internal object BubbleTextId
