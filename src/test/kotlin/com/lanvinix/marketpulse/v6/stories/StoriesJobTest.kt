package com.lanvinix.marketpulse.v6.stories

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import com.lanvinix.marketpulse.JobApp
import com.lanvinix.marketpulse.screenShot
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * J24 through MainActivity against the stand-in: a publisher posts a photo story with a text
 * overlay for all users, sees it in the strip and opens it; a second user opens it (marked seen)
 * and sees the photo; the publisher sees that viewer and deletes the story. An expired story leaves the strip.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class StoriesJobTest {
    @get:Rule val app = JobApp { publisher("09121234567", true) }
    private val compose get() = app.compose
    private val brand = "چشم عقاب"

    private fun tap(text: String) = compose.onAllNodesWithText(text, substring = true).onLast().performClick()
    private fun tapFirst(text: String) = compose.onAllNodesWithText(text, substring = true).onFirst().performClick()
    private fun tapIcon(label: String) = compose.onAllNodesWithContentDescription(label).onLast().performClick()
    private fun back() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }

    private fun logout() {
        app.openSettings("امنیت و دستگاه‌ها")
        app.waitFor("خروج از این دستگاه")
        app.click("خروج از این دستگاه")
        tap("خروج")
        app.waitFor("شماره موبایلی")
    }

    /** A returning user's login (JobApp.login makes a new account). */
    private fun relogin(p: String) {
        app.fields()[0].performTextInput(p)
        app.click("دریافت کد")
        app.until { app.server.lastCode(p) != null && app.shows("کد ۵ رقمی") }
        app.fields()[0].performTextInput(app.server.lastCode(p)!!)
        app.click("ورود")
        app.waitFor("گفتگوها")
    }

    /** The composer's send button: the one control there with neither text nor a description. */
    private val sendButton = SemanticsMatcher("send") {
        it.config.contains(SemanticsActions.OnClick) && !it.config.contains(SemanticsProperties.Text) &&
            !it.config.contains(SemanticsProperties.ContentDescription) && !it.config.contains(SemanticsProperties.EditableText)
    }

    /** From the strip's "new story": the brand, a picked photo, a text on it, the audience "all users", send. */
    private fun postPhotoStory(text: String) {
        app.waitFor("استوری تازه")
        tap("استوری تازه")
        app.waitFor("استوری تازه برای")
        tap(brand)
        app.waitFor("برای نوشتن، روی صفحه بزنید")
        val picked = File(compose.activity.cacheDir, "picked.jpg")
        picked.outputStream().use {
            Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(30, 90, 160)) }
                .compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        tapIcon("عکس")
        compose.waitForIdle()
        val asked = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, asked.intent.action)
        compose.runOnUiThread {
            shadowOf(compose.activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        }
        // The text story's hint goes once the photo is the story.
        app.until { !app.shows("برای نوشتن، روی صفحه بزنید") }
        // A drag on the photo where no text lies moves nothing.
        compose.onRoot().performTouchInput { swipe(center, center + Offset(150f, 0f)) }
        compose.waitForIdle()
        tapIcon("نوشته تازه")
        app.lastField().performTextInput(text)
        tap("انجام شد")
        app.waitFor(text)
        tap("چه کسانی ببینند")
        tap("همه کاربران")
        // The sheet writes its choice into the composer's pill; it is closed once the pill names it.
        app.until { compose.onAllNodesWithText("همه کاربران").fetchSemanticsNodes().size == 2 }
        back()
        app.until { compose.onAllNodesWithText("چه کسانی ببینند").fetchSemanticsNodes().size == 1 }
        compose.onAllNodes(sendButton).onLast().performClick()
        // The upload's strip item bears the brand too: the story is the app's once its answer is in.
        app.until { app.server.state.stories.isNotEmpty() && StoryStore.uploads.all { it.phase == StoryUpload.Phase.Done } && app.shows(brand) }
    }

    /** Runs frames one by one (the story's timer stands still in between) until [done]. */
    private fun frames(done: () -> Boolean) {
        repeat(600) {
            if (done()) return
            compose.mainClock.advanceTimeByFrame()
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue(done())
    }

    /** Whether the screen shows the picked photo's blue a little below the middle. */
    private fun photoShown(): Boolean {
        val shot = screenShot(compose)
        val p = shot.getPixel(shot.width / 2, shot.height * 2 / 3)
        return kotlin.math.abs(Color.red(p) - 30) + kotlin.math.abs(Color.green(p) - 90) + kotlin.math.abs(Color.blue(p) - 160) < 24
    }

    @Test
    fun postSeeOpenViewersAndDelete() {
        app.login(app.phone, "ناشر")
        postPhotoStory("سهم امروز")
        val story = app.server.state.stories.single()
        assertEquals("photo", story.o.getString("kind"))
        assertEquals("سهم امروز", story.o.getJSONArray("overlays").getJSONObject(0).getString("text"))
        assertEquals("all", story.o.getJSONArray("audience").getString(0))

        // A second user sees it in the strip and watches it; the view reaches the server.
        logout()
        val viewer = "09354445566"
        app.login(viewer, "سارا")
        app.waitFor(brand)
        compose.mainClock.autoAdvance = false
        tapFirst(brand)
        frames { Thread.sleep(20); photoShown() }
        compose.mainClock.autoAdvance = true
        app.until { story.viewers.containsKey(app.user(viewer).id) }

        // The publisher opens it: one view, and the viewers sheet names her.
        back()
        logout()
        relogin(app.phone)
        app.waitFor(brand)
        compose.mainClock.autoAdvance = false
        tapFirst(brand)
        frames { app.shows("1 بازدید") }
        tap("1 بازدید")
        frames { app.shows("سارا") }

        // Delete from the story's menu: gone on the server and from the strip.
        back()
        frames { !app.shows("بینندگان") }
        tapIcon("گزینه\u200cهای بیشتر")
        frames { app.shows("حذف استوری") }
        compose.mainClock.autoAdvance = true
        tap("حذف استوری")
        app.until { app.server.state.stories.isEmpty() && app.shows("استوری حذف شد") }
        app.until { !app.shows(brand) }
    }

    @Test
    fun expiredStoryLeavesTheStrip() {
        app.login(app.phone, "ناشر")
        postPhotoStory("تا فردا")
        app.server.ageStories(49)
        // The strip's minute refresh (a request at most once a minute) brings the feed without it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(125))
        compose.mainClock.advanceTimeBy(125_000)
        app.until { !app.shows(brand) }
        assertTrue(app.shows("استوری تازه"))
    }
}
