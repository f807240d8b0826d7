package com.lanvinix.marketpulse.ui

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteractionCollection
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.core.app.ApplicationProvider
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import com.lanvinix.marketpulse.JobApp
import com.lanvinix.marketpulse.verticalList
import com.lanvinix.marketpulse.deviceOnline
import com.lanvinix.marketpulse.util.Fa
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.server.StandInState

/**
 * The signals feed, quotes, the watch list, the price basis and the market data (J4 J5 J7 J13
 * J49) through MainActivity as a new user meets them, against the in-process stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class FeedJobsTest {
    // Robolectric's network has no internet capability: the app would show "connecting" from the
    // start, and a pull would only probe.
    @get:Rule val app = JobApp { deviceOnline() }

    /** Taps the shown node with exactly [text] (neighbouring pages may compose a copy off screen). */
    private fun tap(text: String) {
        app.until { shown(app.compose.onAllNodesWithText(text)) != null }
        shown(app.compose.onAllNodesWithText(text))!!.performClick()
    }

    private fun shown(all: SemanticsNodeInteractionCollection) =
        (0 until all.fetchSemanticsNodes().size).map { all[it] }.firstOrNull { runCatching { it.assertIsDisplayed() }.isSuccess }

    /** The vertical list on screen (the horizontal pager of the portfolio pages is left alone). */
    private fun list() = app.compose.onAllNodes(verticalList)
        .let { all -> (0 until all.fetchSemanticsNodes().size).map { all[it] }.last { runCatching { it.assertIsDisplayed() }.isSuccess } }

    /**
     * Scrolls the list on screen to [text], to the list's middle, and checks it is in view. A row
     * the list composed ahead but has not placed has no size, and scrolling to it would not move
     * the list; a row scrolled only into view may lie under the floating tab bar.
     */
    private fun see(text: String) {
        val row = hasText(text, substring = true) and SemanticsMatcher("placed") { it.size.height > 0 }
        app.until { runCatching { list().performScrollToNode(row) }.isSuccess }
        val at = app.compose.onAllNodes(row).onFirst().fetchSemanticsNode().boundsInRoot.center.y
        list().let { l -> l.performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, at - l.fetchSemanticsNode().boundsInRoot.center.y) } }
        app.compose.onAllNodesWithText(text, substring = true).let { all -> assertTrue(text, shown(all) != null) }
    }

    /** J1 with the SwingVIP plan; the Telegram bot invite a member then gets is put off. */
    private fun loginWithPlan() {
        app.server.setPlan(app.phone, "SwingVIP")
        app.login()
        app.until { app.vm.telegramNudgeShowing }
        tap("بعدا")
        app.until { !app.shows("اتصال ربات") }
    }

    /** J1 with the plan, then the portfolio tab. */
    private fun openPortfolio() {
        loginWithPlan()
        tap("پورتفو")
        app.waitFor("خرید من")
        // The basket cards above the rows come with the member's baskets; the list settles after them.
        app.until { app.vm.basketsLoaded }
    }

    @Test
    fun withoutAPlanTheSignalsChatIsLocked() {
        app.login()
        tap("سیگنال‌ها")
        app.waitFor("اشتراک VIP لازم است")
        assertTrue(app.vm.needsSubscription)
        assertFalse(app.shows("قیمت خرید مدیر"))
    }

    @Test
    fun withAPlanTheSignalsChatShowsTheFeedAndAPullBringsANewPost() {
        // The manager pinned the market voice before this member signed in.
        synchronized(app.server.state) { app.server.state.sysPins["signals"] = mutableListOf("voice_v1") }
        loginWithPlan()
        tap("سیگنال‌ها")
        app.waitFor("پیام سنجاق\u200cشده")
        see("بازار امروز با احتیاط")
        see("قیمت خرید مدیر")
        assertFalse(app.vm.needsSubscription)
        // The manager publishes; a pull at the top of the chat brings it.
        synchronized(app.server.state) {
            app.server.state.posts += JSONObject().put("id", "p-new").put("symbol", "کگل").put("status", "WATCHLIST")
                .put("note", "کگل زیر نظر رفت").put("createdAt", StandInState.iso(System.currentTimeMillis()))
            app.server.state.feedRevision++
        }
        list().performScrollToIndex(0)
        list().performTouchInput { swipeDown() }
        app.waitFor("کگل زیر نظر رفت")
    }

    @Test
    fun heldSymbolsShowTheirLivePrice() {
        val buy = app.server.state.posts.first { it.getString("symbol") == "وبملت" }.getDouble("buyPrice")
        val price = 3_500.0
        app.server.state.setPrice("وبملت", price, 3_400.0)
        openPortfolio()
        see("وبملت")
        app.waitFor(Fa.pcSite((price - buy) / buy))
        tap("وبملت")
        app.waitFor(Fa.grp(price))
    }

    @Test
    fun theWatchListShowsEachBasketsWatchedSymbols() {
        app.server.state.setPrice("خودرو", 2_400.0)
        openPortfolio()
        tap("دیده\u200cبان")
        app.waitFor("در آستانه خرید")
        app.waitFor(Fa.grp(2_400.0) + " ریال")
        assertTrue(app.shows("خودرو"))
        assertFalse(app.shows("شستا"))
        tap("ریسک متوسط")
        app.waitFor("شستا")
        assertTrue(app.shows("زیر نظر"))
    }

    @Test
    fun switchingThePriceBasisMovesTheNumbers() {
        app.server.state.setPrice("وبملت", 3_500.0, 3_300.0)
        val s = app.server.state
        val post = s.posts.first { it.getString("symbol") == "وبملت" }
        fun todayPL(price: Double) = Fa.signedMoney(post.getDouble("amount") * (price - s.yesterday("وبملت")!!) / post.getDouble("buyPrice")) + " تومان"
        openPortfolio()
        see("امروز در پورتفوی مدیر")
        app.waitFor(todayPL(3_500.0))
        tap("با قیمت آخرین معامله")
        app.waitFor("تفاوت چیست؟")
        tap("قیمت پایانی")
        app.until { app.user().basis == "final" }
        // The basis link opened the settings tab's page: back, then the portfolio again.
        app.compose.activity.onBackPressedDispatcher.onBackPressed()
        app.waitFor("اعلان‌ها و صداها")
        tap("پورتفو")
        see("امروز در پورتفوی مدیر")
        app.waitFor("با قیمت پایانی")
        app.waitFor(todayPL(3_300.0))
        assertFalse(app.shows(todayPL(3_500.0)))
    }

    @Test
    fun theMarketDataTheAppLoadsIsTheServersIndex() {
        // MarketScreen has no caller in the app; what it would draw, vm.market, is loaded with the quotes.
        openPortfolio()
        app.until { app.vm.market != null }
        val bar = JSONObject(URL(app.server.baseUrl + "/api/market-cache/stats-bar").readText()).getJSONObject("data")
        assertEquals(bar.getJSONObject("index").getDouble("value"), app.vm.market!!.totalIndex!!, 0.01)
        assertEquals(bar.getJSONObject("index_h").getDouble("change_percent"), app.vm.market!!.equalIndexChange!!, 0.01)
    }
}
