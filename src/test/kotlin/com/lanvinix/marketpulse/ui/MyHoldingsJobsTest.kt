package com.lanvinix.marketpulse.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.lanvinix.marketpulse.MainActivity
import com.lanvinix.marketpulse.net.HostOverride
import com.lanvinix.marketpulse.util.Fa
import org.junit.Assert.assertEquals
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

/** J10 through MainActivity: a holding added in "my portfolio" shows in the list and summary; the editor refuses an empty symbol or a zero quantity. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class MyHoldingsJobsTest {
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

    private fun field(i: Int) = compose.onAllNodes(hasSetTextAction())[i]

    /** A new user logs in with the code the stand-in sent and a name, then opens "my holdings" and its editor. */
    private fun openEditor() {
        waitFor("شماره موبایلی")
        field(0).performTextInput(phone)
        compose.onNodeWithText("دریافت کد").performClick()
        compose.waitUntil(15_000) { server.lastCode(phone) != null && shows("ساخت حساب و ورود") }
        field(1).performTextInput("علی رضایی")
        field(0).performTextInput(server.lastCode(phone)!!)
        compose.onNodeWithText("ساخت حساب و ورود").performClick()
        waitFor("پورتفو")
        compose.onNodeWithText("پورتفو").performClick()
        waitFor("خرید من")
        compose.onAllNodesWithText("خرید من").onFirst().performClick()
        waitFor("افزودن سهم")
        compose.onAllNodesWithText("افزودن سهم").onFirst().performClick()
        waitFor("نماد")
    }

    @Test
    fun aHoldingAddedShowsInTheListAndSummary() {
        openEditor()
        field(0).performTextInput("شپنا")
        field(1).performTextInput("100")
        field(2).performTextInput("10000")
        compose.onNodeWithText("ثبت").performClick()
        compose.waitUntil(15_000) { vm.myHoldings.size == 1 && compose.onAllNodesWithText("ثبت").fetchSemanticsNodes().isEmpty() }
        assertEquals("شپنا", server.state.users[phone]!!.holdings.single().symbol)
        assertEquals(1, vm.myHoldingsSummary.openCount)
        assertTrue(shows("شپنا"))
        assertTrue(shows(Fa.money(vm.myHoldingsSummary.costOpenToman)))
    }

    @Test
    fun anEmptySymbolOrZeroQuantityIsRefused() {
        openEditor()
        field(1).performTextInput("100")
        field(2).performTextInput("10000")
        waitFor("برای فعال شدن دکمه: نماد را بنویسید")
        field(0).performTextInput("شپنا")
        field(1).performTextClearance()
        field(1).performTextInput("0")
        waitFor("برای فعال شدن دکمه: تعداد سهم را بنویسید")
        compose.onNodeWithText("ثبت").performClick()
        compose.waitForIdle()
        assertTrue(server.state.users[phone]!!.holdings.isEmpty())
    }
}
