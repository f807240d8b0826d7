/*
 * Drives VideoEngine through its lifecycle under Robolectric, where the platform MediaPlayer is a
 * ShadowMediaPlayer and player time moves only when the main looper is idled. Each test opens a
 * clip, lets looper time pass, then checks the engine's flags (wantPlay, prepared, running,
 * seeking, ended, failed, resumeWaiting) and its position. VideoEngine is used without an
 * instance, so its state outlives each test; the @After close and the speed reset keep later tests
 * from inheriting it.
 */
package com.lanvinix.marketpulse.v6.video

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import java.time.Duration

/** The player's state through open, play, seek, speed and close on the platform MediaPlayer (its shadow here). */
@RunWith(RobolectricTestRunner::class)
class VideoEngineTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val url get() = "file://${context.cacheDir}/clip.mp4"

    @Before
    fun media() {
        // Every source is a 60 s video that prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
    }

    @After
    fun close() = VideoEngine.close()

    /**
     * Advances the main looper's clock by ms and runs whatever falls due; with 0 only tasks
     * already due run, such as the prepare callback.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun openPlaySeekSpeedClose() {
        // The last argument is the start position, as the 20_000 in the reopen test shows.
        VideoEngine.open(context, "v1", url, false, 0)
        assertEquals("v1", VideoEngine.videoId)
        // Right after open the engine already wants to play but has not prepared yet.
        assertTrue(VideoEngine.wantPlay)
        assertFalse(VideoEngine.prepared)
        idle()
        // Prepared, it starts by itself and learns the duration.
        assertTrue(VideoEngine.prepared && VideoEngine.running)
        assertEquals(60_000, VideoEngine.durationMs)
        idle(2_000)
        assertEquals(2_000, VideoEngine.position())

        VideoEngine.pause()
        assertFalse(VideoEngine.running || VideoEngine.wantPlay)
        VideoEngine.seekTo(30_000)
        assertTrue(VideoEngine.seeking)
        idle()
        assertFalse(VideoEngine.seeking)
        // A paused player stays paused after the seek.
        assertFalse(VideoEngine.running)
        assertEquals(30_000, VideoEngine.position())

        assertTrue(VideoEngine.changeSpeed(1.5f))
        assertEquals(1.5f, VideoEngine.speed)
        VideoEngine.holdFast(true)
        assertEquals(2f, VideoEngine.effectiveSpeed())
        VideoEngine.holdFast(false)
        VideoEngine.play()
        assertTrue(VideoEngine.running)
        idle(1_000)
        // One second at 1.5x still adds only 1_000 ms here: the asserted position follows looper
        // time, not the chosen speed.
        assertEquals(31_000, VideoEngine.position())

        VideoEngine.close()
        assertNull(VideoEngine.videoId)
        assertFalse(VideoEngine.running || VideoEngine.prepared || VideoEngine.wantPlay)
        // Speed goes back to 1 so the shared engine does not start the next test at 1.5x.
        VideoEngine.changeSpeed(1f)
    }

    @Test
    fun reopenStartsAtTheSavedPositionOnlyAfterTheSeek() {
        VideoEngine.open(context, "v2", url, false, 20_000)
        // Before the player can tell, the position is the one asked for.
        assertEquals(20_000, VideoEngine.position())
        // Running one task lets the player prepare but leaves the resume seek pending, which shows
        // the state in between: prepared, waiting, not yet running.
        shadowOf(Looper.getMainLooper()).runOneTask()
        assertTrue(VideoEngine.prepared && VideoEngine.resumeWaiting)
        assertFalse(VideoEngine.running)
        idle()
        assertFalse(VideoEngine.resumeWaiting)
        assertTrue(VideoEngine.running)
        assertEquals(20_000, VideoEngine.position())
        // The same video again keeps the playback as it is.
        VideoEngine.open(context, "v2", url, false, 0)
        assertTrue(VideoEngine.running)
        assertEquals(20_000, VideoEngine.position())
    }

    @Test
    fun theEndStopsPlaybackAndAReplayStartsOver() {
        VideoEngine.open(context, "v3", url, false, 0)
        idle()
        // The first idle prepares and starts playback; this one covers the clip's full 60 s, so it
        // reaches the end.
        idle(60_000)
        assertTrue(VideoEngine.ended)
        assertFalse(VideoEngine.running || VideoEngine.wantPlay)
        VideoEngine.seekTo(0)
        VideoEngine.play()
        idle()
        assertTrue(VideoEngine.running)
        assertFalse(VideoEngine.ended)
        assertEquals(0, VideoEngine.position())
    }

    @Test
    fun aFailureWaitsForRetry() {
        // A source with no media info ends the open in failed, as the next assertions check.
        ShadowMediaPlayer.setMediaInfoProvider { null }
        VideoEngine.open(context, "v4", url, false, 5_000)
        idle()
        assertTrue(VideoEngine.failed)
        assertFalse(VideoEngine.running)
        // The provider is restored before retry so the new prepare succeeds; the 5_000 start from
        // the first open still applies afterwards.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        VideoEngine.retry()
        idle()
        assertFalse(VideoEngine.failed)
        assertTrue(VideoEngine.running)
        assertEquals(5_000, VideoEngine.position())
    }
}
