/*
 * Names the two orientations a lock can hold: portrait or landscape.
 */
package com.lanvinix.marketpulse.v6.video

enum class OrientationLock { Portrait, Landscape }
