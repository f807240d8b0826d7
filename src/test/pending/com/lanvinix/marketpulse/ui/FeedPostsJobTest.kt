package com.lanvinix.marketpulse.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.lanvinix.marketpulse.MainActivity
import com.lanvinix.marketpulse.net.HostOverride
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.server.StandInServer

/**
 * J4 through MainActivity: with a plan (SwingVIP) the signals chat shows the feed's posts.
 *
 * PENDING: with the plan set before login and the "سیگنال‌ها" row tapped, no signal card
 * ("قیمت خرید مدیر") showed within 30 s (twice). Not yet found whether the feed load, the chat's
 * list or the test's lookup (the cards may be off screen or merged) is at fault.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class FeedPostsJobTest {
    private val server = StandInServer()
    private val compose = createAndroidComposeRule<MainActivity>()
    private val phone = "09121234567"

    @get:Rule
    val rules: TestRule = RuleChain.outerRule(object : ExternalResource() {
        override fun before() { HostOverride.baseUrl = server.start().baseUrl }
        override fun after() { HostOverride.baseUrl = null; server.stop() }
    }).around(compose)

    private val vm: AppViewModel get() = ViewModelProvider(compose.activity)[AppViewModel::class.java]

    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(text: String) = compose.waitUntil(30_000) { shows(text) }

    /** A new user logs in with the code the stand-in sent and a name, then opens the signals chat. */
    private fun openSignals() {
        waitFor("شماره موبایلی")
        compose.onAllNodes(hasSetTextAction())[0].performTextInput(phone)
        compose.onNodeWithText("دریافت کد").performClick()
        compose.waitUntil(15_000) { server.lastCode(phone) != null && shows("ساخت حساب و ورود") }
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("علی رضایی")
        compose.onAllNodes(hasSetTextAction())[0].performTextInput(server.lastCode(phone)!!)
        compose.onNodeWithText("ساخت حساب و ورود").performClick()
        compose.waitUntil(30_000) { compose.onAllNodesWithText("سیگنال‌ها").fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithText("سیگنال‌ها").onFirst().performClick()
    }

    @Test
    fun withAPlanTheFeedPostsShow() {
        server.setPlan(phone, "SwingVIP")
        openSignals()
        waitFor("قیمت خرید مدیر")
        assertFalse(vm.needsSubscription)
        assertTrue(shows("شپنا"))
    }
}
