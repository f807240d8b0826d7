package com.lanvinix.marketpulse.ui

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.lanvinix.marketpulse.JobApp
import com.lanvinix.marketpulse.net.CustomRange
import com.lanvinix.marketpulse.util.Fa
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** J6, J8, J9 through MainActivity: the manager's baskets, their preferences and capital, and their SMS. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class BasketJobsTest {
    // The user of JobApp.login with a plan, so the manager's baskets open.
    @get:Rule val app = JobApp { setPlan("09121234567", "SwingVIP") }

    /** Scrolls the portfolio page's list to its item [key] (the pager around it has other keys). */
    private fun scrollToKey(key: Any) {
        val lists = app.compose.onAllNodes(hasScrollToKeyAction())
        for (i in 0 until lists.fetchSemanticsNodes().size) runCatching { lists[i].performScrollToKey(key) }
    }

    /** Logs in and puts off the Telegram bot a user with a plan and no bot is first offered. */
    private fun enter() {
        app.login()
        app.until { app.vm.telegramNudgeShowing }
        app.click("بعدا")
    }

    /** The basket settings sheet from the settings tab, its rows loaded. */
    private fun openBasketSettings() {
        app.openSettings("سبدها و سرمایه")
        app.waitFor("سبد ریسک زیاد")
    }

    /** J6: each basket shows its own holdings and today's P/L; the value chart takes a custom range, not an empty or zero one. */
    @Test
    fun aBasketShowsItsHoldingsTodayAndValueChart() {
        enter()
        app.click("پورتفو")
        app.until { app.vm.basketsLoaded && app.vm.summaryInView != null }
        app.click("ریسک متوسط")
        app.waitFor("شپنا")
        assertFalse(app.shows("فولاد"))
        // Today's P/L of the basket: the seed's MED buy (100 m toman of شپنا) from yesterday's final to today's close.
        val st = app.server.state.stock("شپنا")!!
        val buy = app.server.state.posts.first { it.optString("symbol") == "شپنا" }.getDouble("buyPrice")
        val today = 100_000_000.0 / buy * (st.closes.last() - st.finals[st.finals.size - 2])
        app.until { app.vm.summaryInView?.todayPL?.let { Math.abs(it - today) < 1 } == true }
        scrollToKey("today-card")
        assertTrue(app.shows("${Fa.signedMoney(app.vm.summaryInView!!.todayPL)} تومان"))

        scrollToKey("today-chart")
        app.waitFor("سود و زیان بازه")
        app.click("بازه دلخواه")
        app.waitFor("بازهٔ سفارشی")
        // Empty: Apply stays off; zero: "invalid", and the dialog stays.
        app.click("اعمال")
        assertNull(app.vm.chartCustom)
        app.lastField().performTextReplacement("0")
        app.lastField().performImeAction()
        app.waitFor("نادرست")
        assertNull(app.vm.chartCustom)
        app.lastField().performTextReplacement("10")
        app.click("معاملاتی")
        app.click("اعمال")
        app.until { app.vm.valueHistory?.points?.size == 10 }
        assertEquals(CustomRange(10, true), app.vm.chartCustom)
        assertFalse(app.shows("بازهٔ سفارشی"))
        app.waitFor("سود و زیان ${Fa.d(10)} روز معاملاتی اخیر")
    }

    /** J8: a basket's capital and the general capital are saved, and read back when their editors open again. */
    @Test
    fun basketCapitalAndCapitalAreSavedAndReadBack() {
        enter()
        openBasketSettings()
        // The sheet's capital fields: LOW, MED, HIGH.
        app.lastField(1).performTextInput("250000000")
        app.waitFor("${Fa.grp(250_000_000.0)} تومان")
        app.click("ذخیره")
        app.until { !app.vm.basketSettingsOpen }
        assertEquals(true to 250_000_000L, app.user().baskets["MED"])
        assertEquals(0L, app.user().baskets["LOW"]!!.second)
        app.click("سبدها و سرمایه")
        app.until { app.fields().fetchSemanticsNodes().size >= 3 && app.shows("250000000") }
        app.click("بستن")

        // The general capital lives in the version 5 settings, under "about version 6".
        app.scrollTo("درباره نسخه 6")
        app.click("درباره نسخه 6")
        app.waitFor("تنظیمات نسخه 5")
        app.scrollTo("تنظیمات نسخه 5")
        app.click("تنظیمات نسخه 5")
        scrollToKey("settings-capital")
        app.waitFor("وارد نشده")
        app.click("سرمایه من")
        app.waitFor("سرمایه شما")
        app.lastField().performTextInput("500000000")
        app.click("ذخیره")
        app.until { !app.vm.capitalEditorOpen }
        assertEquals(500_000_000L, app.user().capital)
        app.waitFor("${Fa.grp(500_000_000.0)} تومان")
        app.click("سرمایه من")
        app.until { app.shows("500000000") }
    }

    /** J9: a basket's SMS goes off only with the code sent for it; a wrong code is refused. */
    @Test
    fun basketSmsGoesOffWithItsCode() {
        enter()
        openBasketSettings()
        // The sheet's switches have no text: LOW, MED, HIGH.
        app.compose.onAllNodes(hasClickAction() and !hasSetTextAction() and hasAnyAncestor(hasText("سبدهای من")) and SemanticsMatcher("no text") { SemanticsProperties.Text !in it.config })[2].performClick()
        app.waitFor("پیامک سبد ریسک زیاد خاموش شود؟")
        app.click("ارسال کد تایید")
        app.waitFor("کد ۵ رقمی")
        val code = app.server.lastCode(app.phone)!!
        app.lastField().performTextInput(if (code == "11111") "22222" else "11111")
        app.click("تایید و خاموش کردن")
        app.waitFor("کد واردشده درست نیست")
        assertEquals(null, app.user().baskets["HIGH"])
        app.lastField().performTextReplacement(code)
        app.click("تایید و خاموش کردن")
        app.until { app.vm.smsOffBasket == null }
        assertEquals(false, app.user().baskets["HIGH"]!!.first)
        assertEquals(false, app.vm.basketRows.single { it.wire == "HIGH" }.selected)
    }
}
