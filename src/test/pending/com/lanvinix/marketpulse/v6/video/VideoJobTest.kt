package com.lanvinix.marketpulse.v6.video

import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.lanvinix.marketpulse.MainActivity
import com.lanvinix.marketpulse.net.HostOverride
import com.lanvinix.marketpulse.ui.AppViewModel
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import stubs.server.StandInServer

// PENDING: passes through login, the VIP chat, play/pause/seek; fails at the reopen (line ~103: after closeVideo + openVideo the engine
// never reports videoId == "vid1" && running within 15 s). Not yet known whether the test or the overlay is at fault.
/** J25 as a new user with a VIP plan: the VIP videos open the newest one, play/pause/seek, and a reopen resumes. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1000dp-xhdpi")
class VideoJobTest {
    private val server = StandInServer()
    private val compose = createAndroidComposeRule<MainActivity>()
    private val phone = "09121234567"

    @get:Rule
    val rules: TestRule = RuleChain.outerRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                server.start()
                HostOverride.baseUrl = server.baseUrl
                // Every source is a 60 s video that prepares at once (the platform player's shadow).
                ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
                try { base.evaluate() } finally { HostOverride.baseUrl = null; server.stop() }
            }
        }
    }.around(compose)

    private val vm: AppViewModel get() = ViewModelProvider(compose.activity)[AppViewModel::class.java]

    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(text: String) = compose.waitUntil(15_000) { shows(text) }

    private fun idle(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        compose.waitForIdle()
    }

    private fun button(label: String) = compose.onAllNodesWithContentDescription(label)[0]

    @Test
    fun vipVideoPlaysPausesSeeksAndResumes() {
        server.setPlan(phone, "SwingVIP")
        waitFor("شماره موبایلی")
        compose.onAllNodes(hasSetTextAction())[0].performTextInput(phone)
        compose.onNodeWithText("دریافت کد").performClick()
        compose.waitUntil(15_000) { server.lastCode(phone) != null && shows("ساخت حساب و ورود") }
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("علی رضایی")
        compose.onAllNodes(hasSetTextAction())[0].performTextInput(server.lastCode(phone)!!)
        compose.onNodeWithText("ساخت حساب و ورود").performClick()
        waitFor("ویدیوهای VIP")

        // The bot card's "later" clears the way to the chat list.
        if (shows("اتصال ربات")) compose.onNodeWithText("بعدا").performClick()
        // The VIP chat opens its newest video.
        compose.onAllNodesWithText("ویدیوهای VIP")[0].performClick()
        compose.waitUntil(15_000) { vm.playingVideo != null && VideoEngine.running }
        assertEquals("vid1", vm.playingVideo!!.id)
        idle(3_000)
        compose.waitUntil(5_000) { compose.onAllNodesWithContentDescription("مکث").fetchSemanticsNodes().isNotEmpty() }
        button("مکث").performClick()
        assertFalse(VideoEngine.running)
        VideoEngine.seekTo(40_000)
        idle(0)
        assertEquals(40_000, VideoEngine.position())
        button("پخش").performClick()
        idle(1_000)
        assertTrue(VideoEngine.running)
        val at = VideoEngine.position()
        assertTrue(at >= 40_000)

        // Closed and opened again, it goes on from where it was left.
        val video = vm.playingVideo!!
        compose.runOnUiThread { vm.closeVideo() }
        compose.waitUntil(5_000) { VideoEngine.videoId == null }
        compose.runOnUiThread { vm.openVideo(video) }
        compose.waitUntil(15_000) { VideoEngine.videoId == "vid1" && VideoEngine.running }
        assertTrue(VideoEngine.position() >= at)
    }
}
