package com.lanvinix.marketpulse.v6.stories

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.lanvinix.marketpulse.MainActivity
import com.lanvinix.marketpulse.net.HostOverride
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.server.StandInServer

/**
 * J24 through MainActivity against the stand-in: a publisher posts a photo story with a text
 * overlay for all users, sees it in the strip and opens it; a second user opens it (marked seen);
 * the publisher sees that viewer and deletes the story. An expired story leaves the strip.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StoriesJobTest {
    private val server = StandInServer()
    private val compose = createAndroidComposeRule<MainActivity>()
    private val publisher = "09121112233"
    private val viewer = "09354445566"

    @get:Rule
    val rules: TestRule = RuleChain.outerRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                server.start()
                server.publisher(publisher, true)
                HostOverride.baseUrl = server.baseUrl
                try { base.evaluate() } finally { HostOverride.baseUrl = null; server.stop() }
            }
        }
    }.around(compose)

    private val brand = "چشم عقاب"

    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(text: String) = compose.waitUntil(15_000) { shows(text) }

    private fun tap(text: String) = compose.onAllNodesWithText(text, substring = true).onLast().performClick()

    private fun tapFirst(text: String) = compose.onAllNodesWithText(text, substring = true).onFirst().performClick()

    private fun tapIcon(label: String) = compose.onAllNodesWithContentDescription(label).onLast().performClick()

    private fun back() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }

    private fun login(phone: String, name: String) {
        waitFor("شماره موبایلی")
        compose.onAllNodes(hasSetTextAction())[0].performTextInput(phone)
        compose.onNodeWithText("دریافت کد").performClick()
        waitFor("کد ۵ رقمی")
        val isNew = shows("ساخت حساب و ورود")
        if (isNew) compose.onAllNodes(hasSetTextAction())[1].performTextInput(name)
        compose.onAllNodes(hasSetTextAction())[0].performTextInput(server.lastCode(phone)!!)
        compose.onNodeWithText(if (isNew) "ساخت حساب و ورود" else "ورود").performClick()
        waitFor("گفتگوها")
        compose.onAllNodesWithText("گفتگوها").onFirst().performClick()
    }

    private fun logout() {
        compose.onNodeWithText("تنظیمات").performClick()
        waitFor("امنیت و دستگاه")
        compose.onNodeWithText("امنیت و دستگاه", substring = true).performClick()
        waitFor("خروج از این دستگاه")
        compose.onNodeWithText("خروج از این دستگاه").performClick()
        compose.onNodeWithText("خروج").performClick()
        waitFor("شماره موبایلی")
    }

    /** The composer's send button: the one control there with neither text nor a description. */
    private val sendButton = SemanticsMatcher("send") {
        it.config.contains(SemanticsActions.OnClick) && !it.config.contains(SemanticsProperties.Text) &&
            !it.config.contains(SemanticsProperties.ContentDescription) && !it.config.contains(SemanticsProperties.EditableText)
    }

    /** From the strip's "new story": a picked photo, a text on it, the audience "all users", send. */
    private fun postPhotoStory(text: String) {
        waitFor("استوری تازه")
        tap("استوری تازه")
        waitFor("برای نوشتن، روی صفحه بزنید")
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
        compose.waitUntil(15_000) { !shows("برای نوشتن، روی صفحه بزنید") }
        tapIcon("نوشته تازه")
        compose.onAllNodes(hasSetTextAction()).onLast().performTextInput(text)
        tap("انجام شد")
        waitFor(text)
        tap("چه کسانی ببینند")
        tap("همه کاربران")
        back()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("چه کسانی ببینند").fetchSemanticsNodes().size == 1 }
        compose.onAllNodes(sendButton).onLast().performClick()
        compose.waitUntil(30_000) { server.state.stories.isNotEmpty() && shows(brand) }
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

    @Test
    fun postSeeOpenViewersAndDelete() {
        login(publisher, "ناشر")
        postPhotoStory("سهم امروز")
        val story = server.state.stories.single()
        assertEquals("photo", story.o.getString("kind"))
        assertEquals("سهم امروز", story.o.getJSONArray("overlays").getJSONObject(0).getString("text"))
        assertEquals("all", story.o.getJSONArray("audience").getString(0))

        // A second user sees it in the strip and watches it; closing sends the view.
        logout()
        login(viewer, "سارا")
        waitFor(brand)
        tapFirst(brand)
        compose.waitUntil(20_000) { story.viewers.containsKey("u$viewer") }

        // The publisher opens it: one view, and the viewers sheet names her.
        logout()
        login(publisher, "ناشر")
        waitFor(brand)
        compose.mainClock.autoAdvance = false
        tapFirst(brand)
        frames { shows("1 بازدید") }
        tap("1 بازدید")
        frames { shows("سارا") }

        // Delete from the story's menu: gone on the server and from the strip.
        back()
        frames { !shows("بینندگان") }
        tapIcon("گزینه\u200cهای بیشتر")
        frames { shows("حذف استوری") }
        compose.mainClock.autoAdvance = true
        tap("حذف استوری")
        compose.waitUntil(15_000) { server.state.stories.isEmpty() && shows("استوری حذف شد") }
        compose.waitUntil(15_000) { !shows(brand) }
    }

    @Test
    fun expiredStoryLeavesTheStrip() {
        login(publisher, "ناشر")
        postPhotoStory("تا فردا")
        server.ageStories(49)
        // The strip's minute refresh (a request at most once a minute) brings the feed without it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(125))
        compose.mainClock.advanceTimeBy(125_000)
        compose.waitUntil(15_000) { !shows(brand) }
        assertTrue(shows("استوری تازه"))
    }
}
