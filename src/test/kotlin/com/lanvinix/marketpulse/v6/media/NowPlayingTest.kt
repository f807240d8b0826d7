/*
 * Tests the playback notification path under Robolectric. NowPlaying.update with a fake target is
 * expected to start NowPlayingService, which is created and given that start intent. The service
 * posts a foreground notification whose three actions are sent as pending intents; after the main
 * looper idles, their effect shows in the fake player's state. NowPlaying.clear with the target's
 * id must then stop the service and leave no active notifications.
 */
package com.lanvinix.marketpulse.v6.media

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The playback notification: its service comes up in the foreground, its buttons reach the player, clearing ends it. */
@RunWith(RobolectricTestRunner::class)
class NowPlayingTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * A fake target keeping play state and position in plain vars that the actions change and the
     * test reads back; it starts playing at 5 s of 60 s.
     */
    private class Player : NowPlayingTarget {
        var playing = true
        var pos = 5_000L
        override val id = "video:1"
        override val title = "ویدیو"
        override val subtitle = "میز بازار"
        override fun isPlaying() = playing
        override fun isVideo() = true
        override fun positionMs() = pos
        override fun durationMs() = 60_000L
        override fun play() { playing = true }
        override fun pause() { playing = false }
        override fun seekTo(ms: Long) { pos = ms }
        override fun stop() { playing = false }
    }

    @Test
    fun notificationControlsThePlayerUntilCleared() {
        val player = Player()
        NowPlaying.update(context, player)
        val start = shadowOf(context as Application).nextStartedService
        // The intent captured from update is delivered through create and startCommand, as the
        // system would start the service.
        val service = Robolectric.buildService(NowPlayingService::class.java, start).create().startCommand(0, 1).get()
        val n = shadowOf(service).lastForegroundNotification
        // Back 10 s, pause, forward 10 s.
        assertEquals(3, n.actions.size)
        n.actions[1].actionIntent.send()
        n.actions[2].actionIntent.send()
        // The pending intents' deliveries run only when the main looper idles, so the player is
        // checked after this.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(player.playing)
        // Forward 10 s from the starting 5,000 ms gives 15,000 ms.
        assertEquals(15_000L, player.pos)

        NowPlaying.clear(context, player.id)
        assertTrue(shadowOf(service).isStoppedBySelf)
        val nm = context.getSystemService(NotificationManager::class.java)!!
        assertEquals(0, shadowOf(nm).activeNotifications.size)
    }
}
