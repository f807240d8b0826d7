package com.lanvinix.marketpulse

import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * J48 through MainActivity: while the server can't be reached the chats title says so, and it
 * goes when the server answers again. Its own class: NetStatus starts once a process.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class OfflineJobTest {
    @get:Rule val app = JobApp { deviceOnline() }

    /** Runs the clocks forward (the app's timers and its refresh loop) while the IO calls answer, for up to 60 s. */
    private fun passTime(until: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!until() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            app.compose.mainClock.advanceTimeBy(250)
            Thread.sleep(50)
            app.compose.waitForIdle()
        }
    }

    @Test
    fun offlineBannerShowsWhileTheServerIsDownAndGoesWhenItReturns() {
        app.login()
        app.waitFor("دیدبان")
        app.server.down = true
        passTime { app.shows("در حال اتصال") }
        assertTrue(app.shows("در حال اتصال"))
        app.server.down = false
        passTime { !app.shows("در حال اتصال") }
        assertTrue(app.shows("دیدبان"))
    }
}
