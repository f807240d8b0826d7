package com.lanvinix.marketpulse.v6.video

import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import com.lanvinix.marketpulse.JobApp
import com.lanvinix.marketpulse.util.Fa
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer

/**
 * The jobs of videos, tutorials and voices (J25 J26 J27 J47) through MainActivity against the
 * stand-in, as a user with the swing VIP plan. The platform player's shadow is the host: it
 * prepares every source at once and plays it for the length [media] gives.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1000dp-xhdpi")
class VideoJobTest {
    @get:Rule val app = JobApp { setPlan("09121234567", "SwingVIP") }
    private val compose get() = app.compose
    private val vm get() = app.vm

    /** Every source plays for [lengthMs]. */
    private fun media(lengthMs: Int) {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(lengthMs, 0) }
    }

    /** Lets [ms] of player time pass. */
    private fun idle(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        compose.waitForIdle()
    }

    private fun described(label: String) = compose.onAllNodesWithContentDescription(label)
    private fun tapDescribed(label: String) {
        app.until { described(label).fetchSemanticsNodes().isNotEmpty() }
        // The last one is on top (the player over the now-playing bar).
        described(label).let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
    }
    /** Taps the first node showing [text] (a chat's name shows in its row and its preview). */
    private fun tapFirst(text: String) {
        app.until { app.shows(text) }
        compose.onAllNodesWithText(text)[0].performClick()
    }
    private fun tapLast(text: String) = compose.onAllNodesWithText(text).let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
    /** Logs in and puts off the Telegram bot's offer that a plan brings up. */
    private fun login() {
        app.login()
        app.until { vm.telegram != null }
        if (vm.telegramNudgeShowing) { app.until { app.shows("بعدا") }; app.click("بعدا") }
        // The tab last open is kept from one test to the next.
        tapFirst("گفتگوها")
    }
    private fun back() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun vipVideosPlayPauseSeekSpeedAndResumeOnReopen() {
        media(60_000)
        login()
        // The VIP chat plays its newest video; the watch page under it lists the chat's videos.
        tapFirst("ویدیوهای VIP")
        app.until { vm.playingVideo?.id == "vid1" && VideoEngine.running }
        app.until { app.shows("خرید پله‌ای") }
        idle(3_000)
        tapDescribed("مکث")
        assertFalse(VideoEngine.running)
        // A tap two thirds along the seek bar (under the full-screen button's row) goes to 0:40.
        val full = described("تمام\u200cصفحه")[0].fetchSemanticsNode().boundsInRoot
        compose.onAllNodes(isRoot())[0].performTouchInput { click(Offset(width * 2f / 3f, full.bottom + 30f)) }
        idle(0)
        assertTrue(VideoEngine.position() in 39_000..41_000)
        tapDescribed("پخش")
        app.until { VideoEngine.running }
        tapDescribed("گزینه\u200cهای بیشتر")
        app.click("سرعت پخش")
        app.click("1.5x")
        assertEquals(1.5f, VideoEngine.speed)
        idle(1_000)
        val at = VideoEngine.position()
        assertTrue(at > 40_000)

        // Another video from the list, then the first again: it goes on from where it was left.
        tapLast("خرید پله‌ای")
        app.until { VideoEngine.videoId == "vid2" && VideoEngine.running }
        tapLast("مرور هفتگی سبدها")
        app.until { VideoEngine.videoId == "vid1" && VideoEngine.running }
        assertTrue(VideoEngine.position() >= at)
        // Closed and opened again from the chat, it still does.
        back()
        app.until { VideoEngine.videoId == null }
        tapFirst("ویدیوهای VIP")
        app.until { VideoEngine.videoId == "vid1" && VideoEngine.running }
        assertTrue(VideoEngine.position() >= at)
    }

    @Test
    fun theTutorialsListOpensATutorial() {
        media(5_000)
        login()
        app.openSettings("آموزش\u200cهای ویدئویی")
        app.until { app.shows("ساخت ربات در BotFather") }
        app.click("خواندن سیگنال‌ها")
        app.until { vm.playingVideo?.id == "tut_tut3" && VideoEngine.videoId == "tut_tut3" && VideoEngine.running }
    }

    @Test
    fun withoutAPlanTheVipVideosStayLocked() {
        app.server.setPlan(app.phone, null)
        login()
        tapFirst("ویدیوهای VIP")
        app.until { app.shows("اشتراک VIP لازم است") }
        assertTrue(vm.playingVideo == null && !app.shows("خرید پله‌ای"))
    }

    @Test
    fun aPublisherRenamesOneVideoAndDeletesAnother() {
        app.server.publisher(app.phone, true)
        media(60_000)
        login()
        tapFirst("ویدیوهای VIP")
        app.until { VideoEngine.videoId == "vid1" && VideoEngine.running }
        // The watch page's edit action changes the video's title.
        tapFirst("ویرایش")
        app.until { app.shows("ویرایش ویدیو") }
        app.lastField(1).performTextClearance()
        app.lastField(1).performTextInput("مرور ماهانه سبدها")
        app.click("ذخیره")
        app.until { app.server.state.clips.first { it.getString("id") == "vid1" }.getString("title") == "مرور ماهانه سبدها" }
        // The sheet's title field holds the new title until the save's answer closes it.
        app.until { !app.shows("ویرایش ویدیو") && app.shows("مرور ماهانه سبدها") }
        // "Show in chat" leaves the player for the chat's list, where a long press offers delete.
        tapFirst("نمایش در گفتگو")
        app.until { VideoEngine.videoId == null && app.shows("خرید پله‌ای") }
        compose.onNodeWithText("خرید پله‌ای").performTouchInput { longClick() }
        app.click("حذف")
        app.until { app.shows("حذف ویدیو") }
        tapLast("حذف")
        app.until { !app.shows("خرید پله‌ای") }
        assertTrue(app.server.state.clips.none { it.getString("id") == "vid2" })
    }

    @Test
    fun aVoicePlaysInTheBarWithSpeedAndScrubAndTheNextVoiceFollows() {
        media(60_000)
        login()
        // Auto-play of the next voice is a setting.
        app.openSettings("ظاهر")
        app.scrollTo("پخش خودکار ویس‌ها")
        app.click("پخش خودکار ویس‌ها")
        app.until { vm.autoPlayVoices }
        back()
        app.click("گفتگوها")
        tapFirst("نکته و ویس")
        // The older note's voice (0:06 on its card) plays from its play button.
        val play = compose.onAllNodes(hasClickAction() and hasAnySibling(hasText(Fa.mmss(6.0))), useUnmergedTree = true)
        app.until { play.fetchSemanticsNodes().isNotEmpty() }
        val button = play[0].fetchSemanticsNode().boundsInRoot
        play[0].performClick()
        app.until { vm.playingId == "voice_v1" && vm.voiceDurationMs > 0 }
        // Dragging its bar to the middle moves the voice there.
        val chip = compose.onAllNodesWithText("1x", useUnmergedTree = true).fetchSemanticsNodes().map { it.boundsInRoot }.first { it.top > button.bottom }
        val y = chip.center.y
        val mid = (button.left + chip.left - 16f) / 2
        compose.onAllNodes(isRoot())[0].performTouchInput { swipe(Offset(button.left + 4f, y), Offset(mid, y), 300) }
        idle(300)
        assertTrue(vm.voicePositionMs in 25_000..35_000)

        // The chat list shows it in the now-playing bar: paused, sped up, played on.
        back()
        tapDescribed("مکث")
        assertEquals(null, vm.playingId)
        tapDescribed("سرعت پخش 1x")
        assertEquals(1.5f, vm.voiceSpeed)
        app.until { described("سرعت پخش 1.5x").fetchSemanticsNodes().isNotEmpty() }
        tapDescribed("پخش")
        app.until { vm.playingId == "voice_v1" }

        // Back in the chat, the voice runs out and the newer note's voice follows.
        tapFirst("نکته و ویس")
        app.until { app.shows("بازار امروز با احتیاط") }
        idle(60_000)
        app.until { vm.playingId == "voice_v2" }
    }
}
