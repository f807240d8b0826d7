package com.lanvinix.marketpulse.v6.promo

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** J34: when the promo popup may show to a user without a plan. */
class PromoCadenceTest {
    private val cfg = CadenceConfig()
    private val h = PromoCadence.HOUR
    private val t0 = 1_700_000_000_000L

    @Test
    fun gapsGrowWithShowsAndDismissalsAndBuysQuietIt() {
        var st = CadenceState()
        assertTrue(PromoCadence.isDue(st, cfg, t0, 0, 0L))
        // One show a session, then the early gap.
        st = PromoCadence.onShown(st, t0)
        assertFalse(PromoCadence.isDue(st, cfg, t0 + h, 1, 0L))
        assertFalse(PromoCadence.isDue(st, cfg, t0 + 23 * h, 0, 0L))
        assertTrue(PromoCadence.isDue(st, cfg, t0 + 24 * h, 0, 0L))
        // After the early shows the later gap applies; a dismissal streak switches to the cold gap.
        st = st.copy(shows = cfg.earlyShows)
        assertFalse(PromoCadence.isDue(st, cfg, t0 + 71 * h, 0, 0L))
        assertTrue(PromoCadence.isDue(st, cfg, t0 + 72 * h, 0, 0L))
        repeat(cfg.coldAfterDismissals) { st = PromoCadence.onDismissed(st) }
        assertEquals(cfg.coldGapHours * h, PromoCadence.gapMs(st, cfg))
        assertFalse(PromoCadence.isDue(st, cfg, t0 + 100 * h, 0, 0L))
        // A buy keeps it quiet for half an hour; engaging starts the early gap again.
        assertFalse(PromoCadence.isDue(CadenceState(), cfg, t0, 0, t0 - 10 * PromoCadence.MINUTE))
        st = PromoCadence.onEngaged(st, t0)
        assertEquals(cfg.earlyGapHours * h, PromoCadence.gapMs(st, cfg))
        assertEquals(st, CadenceState.decode(st.encode()))
    }
}
