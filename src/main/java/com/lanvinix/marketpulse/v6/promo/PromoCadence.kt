/*
 * Decides whether the promo may show, using a per-session cap, a quiet window after a buy, and a
 * minimum gap since the last show. CadenceState is never changed in place: onShown, onDismissed
 * and onEngaged return new copies, which the caller must keep and pass back into isDue.
 */
package com.lanvinix.marketpulse.v6.promo

/** Pure gap engine deciding when the promo may be shown again. */
object PromoCadence {

    const val FUTURE_TOLERANCE = 86400000L
    const val HOUR = 3600000L
    const val MINUTE = 60000L

    fun gapMs(st: CadenceState, cfg: CadenceConfig): Long {
        val hours = when {
            // A cold dismissal streak overrides the show count. For example, 3 shows with
            // earlyShows 5 gets the early gap unless the streak has reached coldAfterDismissals.
            st.dismissStreak >= cfg.coldAfterDismissals -> cfg.coldGapHours
            st.shows < cfg.earlyShows -> cfg.earlyGapHours
            else -> cfg.laterGapHours
        }
        return hours * HOUR
    }

    fun isDue(
        st: CadenceState,
        cfg: CadenceConfig,
        now: Long,
        shownThisSession: Int,
        lastBuyAt: Long,
    ): Boolean {
        if (cfg.perSession <= 0) return false
        if (shownThisSession >= cfg.perSession) return false
        // Quiet window after the last buy.
        if (
            lastBuyAt > 0 && now >= lastBuyAt &&
            (now - lastBuyAt) < cfg.quietAfterBuyMin * MINUTE
        ) return false
        if (st.lastShownAt <= 0L) return true          // never shown
        // Future-dated lastShownAt (clock skew) must never block due-ness.
        if (st.lastShownAt > now + FUTURE_TOLERANCE) return true
        // A lastShownAt at most one day ahead of now blocks the promo until the clock passes it.
        if (now < st.lastShownAt) return false
        return (now - st.lastShownAt) >= gapMs(st, cfg)
    }

    fun onShown(st: CadenceState, now: Long): CadenceState =
        st.copy(shows = st.shows + 1, lastShownAt = now)

    fun onDismissed(st: CadenceState): CadenceState =
        st.copy(dismissStreak = st.dismissStreak + 1)

    /**
     * Engaging resets the show count and dismissal streak, so the next gap is the early one,
     * counted from now.
     */
    fun onEngaged(st: CadenceState, now: Long): CadenceState =
        CadenceState(shows = 0, lastShownAt = now, dismissStreak = 0, lastEngagedAt = now)
}
