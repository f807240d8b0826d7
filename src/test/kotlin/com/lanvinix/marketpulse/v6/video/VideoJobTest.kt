package com.lanvinix.marketpulse.v6.video

import android.os.Looper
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
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.swipe
import androidx.compose.ui.geometry.Offset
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
import org.robolectric.shadows.ShadowStatFs

/**
 * The jobs of videos, tutorials and voices (J25 J26 J27 J47) through MainActivity against the
 * stand-in. The platform player's shadow plays every source for [LENGTH_MS], prepared at once.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1000dp-xhdpi")
class VideoJobTest {
    @get:Rule val app = JobApp { setPlan("09121234567", "SwingVIP") }
    private val compose get() = app.compose
    private val vm get() = app.vm

    /** Every source plays for [lengthMs]; the disk the media cache sits on has room (2 GiB free). */
    private fun media(lengthMs: Int) {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(lengthMs, 0) }
        ShadowStatFs.registerStats(compose.activity.noBackupFilesDir, 1 shl 20, 1 shl 19, 1 shl 19)
    }

    /** Lets [ms] of player time pass. */
    private fun idle(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        compose.waitForIdle()
    }

    private fun described(label: String) = compose.onAllNodesWithContentDescription(label)
    private fun tapDescribed(label: String) {
        wait { described(label).fetchSemanticsNodes().isNotEmpty() }
        // The last one is on top (the player over the now-playing bar).
        described(label).let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
    }
    /** Taps the first node showing [text] (a chat's name shows in its row and its preview). */
    private fun tapFirst(text: String) {
        wait { app.shows(text) }
        compose.onAllNodesWithText(text)[0].performClick()
    }
    private fun tapLast(text: String) = compose.onAllNodesWithText(text).let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
    private fun wait(done: () -> Boolean) = try { app.until(done) } catch (e: IllegalStateException) {
        println("DBG playing=${vm.playingVideo?.id} engine=${VideoEngine.videoId} prepared=${VideoEngine.prepared} failed=${VideoEngine.failed} rw=${VideoEngine.resumeWaiting} seeking=${VideoEngine.seeking} running=${VideoEngine.running} auto=${vm.autoPlayVoices} voice=${vm.playingId}/${vm.voiceLoadingId}/${vm.activeVoiceId} toast=${vm.toast} bar=${com.lanvinix.marketpulse.v6.media.VoiceBarState.info}")
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().indices.forEach { println(compose.onAllNodes(isRoot())[it].printToString()) }
        throw e
    }
    /** Logs in and puts off the Telegram bot's offer that a plan brings up. */
    private fun login() {
        app.login()
        wait { vm.telegram != null }
        if (vm.telegramNudgeShowing) { wait { app.shows("بعدا") }; app.click("بعدا") }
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
        wait { vm.playingVideo?.id == "vid1" && VideoEngine.running }
        wait { app.shows("خرید پله‌ای") }
        idle(3_000)
        tapDescribed("مکث")
        assertFalse(VideoEngine.running)
        // A tap two thirds along the seek bar (under the full-screen button's row) goes to 0:40.
        val full = described("تمام\u200cصفحه")[0].fetchSemanticsNode().boundsInRoot
        compose.onAllNodes(isRoot())[0].performTouchInput { click(Offset(width * 2f / 3f, full.bottom + 30f)) }
        idle(0)
        assertTrue(VideoEngine.position() in 39_000..41_000)
        tapDescribed("پخش")
        wait { VideoEngine.running }
        tapDescribed("گزینه\u200cهای بیشتر")
        app.click("سرعت پخش")
        app.click("1.5x")
        assertEquals(1.5f, VideoEngine.speed)
        idle(1_000)
        val at = VideoEngine.position()
        assertTrue(at > 40_000)

        // Another video from the list, then the first again: it goes on from where it was left.
        tapLast("خرید پله‌ای")
        wait { VideoEngine.videoId == "vid2" && VideoEngine.running }
        tapLast("مرور هفتگی سبدها")
        wait { VideoEngine.videoId == "vid1" && VideoEngine.running }
        assertTrue(VideoEngine.position() >= at)
        // Closed and opened again from the chat, it still does.
        back()
        wait { VideoEngine.videoId == null }
        tapFirst("ویدیوهای VIP")
        wait { VideoEngine.videoId == "vid1" && VideoEngine.running }
        assertTrue(VideoEngine.position() >= at)
    }

    @Test
    fun theTutorialsListOpensATutorial() {
        media(5_000)
        login()
        app.openSettings("آموزش\u200cهای ویدئویی")
        wait { app.shows("ساخت ربات در BotFather") }
        app.click("خواندن سیگنال‌ها")
        wait { vm.playingVideo?.id == "tut_tut3" && VideoEngine.videoId == "tut_tut3" && VideoEngine.running }
    }

    @Test
    fun aPublisherRenamesOneVideoAndDeletesAnother() {
        app.server.publisher(app.phone, true)
        media(60_000)
        login()
        tapFirst("ویدیوهای VIP")
        wait { VideoEngine.videoId == "vid1" && VideoEngine.running }
        // The watch page's edit action changes the video's title.
        tapFirst("ویرایش")
        wait { app.shows("ویرایش ویدیو") }
        app.lastField(1).performTextClearance()
        app.lastField(1).performTextInput("مرور ماهانه سبدها")
        app.click("ذخیره")
        wait { app.server.state.clips.first { it.getString("id") == "vid1" }.getString("title") == "مرور ماهانه سبدها" }
        wait { app.shows("مرور ماهانه سبدها") }
        // "Show in chat" leaves the player for the chat's list, where a long press offers delete.
        tapFirst("نمایش در گفتگو")
        wait { VideoEngine.videoId == null && app.shows("خرید پله‌ای") }
        compose.onNodeWithText("خرید پله‌ای").performTouchInput { longClick() }
        app.click("حذف")
        wait { app.shows("حذف ویدیو") }
        tapLast("حذف")
        wait { !app.shows("خرید پله‌ای") }
        assertTrue(app.server.state.clips.none { it.getString("id") == "vid2" })
    }
}
