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

/** J4 through MainActivity: without a plan the signals chat shows the 403 lock. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class FeedJobsTest {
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
    fun withoutAPlanTheSignalsChatIsLocked() {
        openSignals()
        waitFor("اشتراک VIP لازم است")
        assertTrue(vm.needsSubscription)
        assertFalse(shows("قیمت خرید مدیر"))
    }
}
