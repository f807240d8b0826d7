package com.lanvinix.marketpulse.v6.promo

// Persisted state of the cadence, saved as one string. dismissStreak counts
// dismissals in a row.
data class CadenceState(
    val shows: Int = 0,
    val lastShownAt: Long = 0L,
    val dismissStreak: Int = 0,
    val lastEngagedAt: Long = 0L
) {
    /**
     * Field order must match decode: the "c1" tag, then four numbers. A sixth field would make
     * decode return the default state.
     */
    fun encode(): String = "c1;$shows;$lastShownAt;$dismissStreak;$lastEngagedAt"

    companion object {
        // Any missing, malformed or negative field yields the default state.
        fun decode(s: String?): CadenceState {
            val parts = s?.split(';') ?: return CadenceState()
            // A wrong tag or field count discards the whole saved state, not just the bad field.
            if (parts.size != 5 || parts[0] != "c1") return CadenceState()
            val shows = parts[1].toIntOrNull() ?: return CadenceState()
            val lastShownAt = parts[2].toLongOrNull() ?: return CadenceState()
            val dismissStreak = parts[3].toIntOrNull() ?: return CadenceState()
            val lastEngagedAt = parts[4].toLongOrNull() ?: return CadenceState()
            if (shows < 0 || lastShownAt < 0 || dismissStreak < 0 || lastEngagedAt < 0) return CadenceState()
            return CadenceState(shows, lastShownAt, dismissStreak, lastEngagedAt)
        }
    }
}
