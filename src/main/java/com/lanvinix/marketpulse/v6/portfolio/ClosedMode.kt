package com.lanvinix.marketpulse.v6.portfolio

/** Which slice of the closed ledger the section shows. */
enum class ClosedMode {
    /**
     * Carried in ClosedPlan.mode. The plan itself never branches on it.
     */
    OpenPartials,
    RecentClosed,
    Latest,
}
