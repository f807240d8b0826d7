package com.lanvinix.marketpulse.v6.promo

// The whole cadence, in one place. Every number lives here so the "how often" feel
// is tuned by editing a single value, never by hunting through logic.
data class CadenceConfig(
    // Delay before the first show, in seconds.
    val firstDelaySec: Int = 8,

    // Early phase: the number of shows that use the early gap.
    val earlyShows: Int = 3,
    val earlyGapHours: Int = 24,

    // After the early phase: a slower, fixed gap.
    val laterGapHours: Int = 72,

    // Cold: this many dismissals in a row switches to the long gap.
    val coldAfterDismissals: Int = 3,
    val coldGapHours: Int = 168,

    // Shows allowed per session.
    val perSession: Int = 1,

    // Quiet period after a buy, in minutes.
    val quietAfterBuyMin: Int = 30,
)
