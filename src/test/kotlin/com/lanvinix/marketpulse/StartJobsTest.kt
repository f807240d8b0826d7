/*
 * Drives MainActivity through the start-up jobs against an in-process StandInServer and checks
 * both the screen and the server's recorded state. The rule chain starts the server, calls
 * freshApp, applies any switch keyed by the test's method name and points HostOverride at the
 * server, all before the compose rule launches the activity. Tests find nodes by text, substring
 * included, and wait by sleeping in real time and idling the main looper. Most tests go through
 * the shared login helper first.
 */
package com.lanvinix.marketpulse

import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.lanvinix.marketpulse.net.HostOverride
import com.lanvinix.marketpulse.net.Session
import com.lanvinix.marketpulse.ui.AppViewModel
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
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
import stubs.server.StandInServer
import stubs.server.VersionGate

/**
 * The jobs of the start (J1 J2 J3 J30 J31 J32 J33 J48), each through MainActivity as a new user
 * meets it, against the in-process stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class StartJobsTest {
    /**
     * A fresh server per test instance, started and stopped only inside the rule's statement.
     */
    private val server = StandInServer()
    /**
     * Wrapped by the outer rule below, so the activity launches only after the server and its
     * switches are ready.
     */
    private val compose = createAndroidComposeRule<MainActivity>()

    /** Switches a test needs before the app starts (the view model reads them at its start). */
    private val atStart: Map<String, StandInServer.() -> Unit> = mapOf(
        "updateNoticeLaterMutesIt" to { versionGate = VersionGate.NOTICE },
        "updateBlockComesBeforeLogin" to { versionGate = VersionGate.BLOCK },
        "uiConfigColoursTheScreenAndFillsASlot" to {
            // The same colours serve as both the dark and the light theme, so the background check
            // holds whichever theme the device is in.
            val c = JSONObject().put("appBg", "#123456")
            // The button's openPage action carries payload id "faq", which matches the "page.faq"
            // slot set two lines down.
            val hubTop = JSONArray().put(JSONObject().put("type", "paragraph").put("alt", "hubTop").put("text", "جلسه پرسش و پاسخ امشب"))
                .put(JSONObject("""{"type":"button","alt":"faq","action":{"label":"پرسش‌های رایج","verb":"openPage","payload":{"id":"faq"}}}"""))
            // A page with two equal dividers.
            val divider = JSONObject().put("type", "divider").put("alt", "line")
            // The same divider object is appended twice, so both dividers are identical, alt
            // "line" included.
            val page = JSONArray().put(divider).put(JSONObject().put("type", "paragraph").put("alt", "p").put("text", "معاملات ساعت ۹ آغاز می‌شود")).put(divider)
            // The "signals.hubTop" slot is expected above the chats list, and "page.faq" is
            // expected when its button is tapped.
            uiConfig = JSONObject().put("theme", JSONObject().put("dark", c).put("light", c)).put("slots", JSONObject().put("signals.hubTop", hubTop).put("page.faq", page))
        },
    )

    /**
     * Setup must precede base.evaluate(), which launches the activity, because the view model
     * reads the switches at its start.
     */
    @get:Rule
    val rules: TestRule = RuleChain.outerRule { base, d ->
        object : Statement() {
            // The finally block clears the override and stops the server even when the test fails.
            override fun evaluate() {
                server.start()
                freshApp()
                // The lookup is by exact method name. A test with no entry gets no switch, and a
                // misspelt key is silently ignored.
                atStart[d.methodName]?.invoke(server)
                // The base URL is read only after start(), since the server's address is known
                // only once it runs.
                HostOverride.baseUrl = server.baseUrl
                try { base.evaluate() } finally { HostOverride.baseUrl = null; server.stop() }
            }
        }
    }.around(compose)

    /**
     * Looked up anew on each use from the activity the rule currently holds.
     */
    private val vm: AppViewModel get() = ViewModelProvider(compose.activity)[AppViewModel::class.java]

    /**
     * Any node containing the text counts. For example, "ارسال دوباره تا 5" also matches a
     * countdown showing 57.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Throws if the text has not appeared within 15 s.
     */
    private fun waitFor(text: String) = compose.waitUntil(15_000) { shows(text) }

    /**
     * Picks the i-th editable node in tree order. The indices change with the screen: on the code
     * screen, 0 is the code and 1 is the name.
     */
    private fun field(i: Int) = compose.onAllNodes(hasSetTextAction())[i]

    /** J1 as a new user: the phone, a wrong code refused, then the right one with a name; the tabs follow. */
    private fun login(phone: String = "09121234567", wrongFirst: Boolean = false) {
        waitFor("شماره موبایلی")
        field(0).performTextInput(phone)
        compose.onNodeWithText("دریافت کد").performClick()
        // Waits for both the server-side code and the account screen, so the non-null assertion on
        // the next line holds.
        compose.waitUntil(15_000) { server.lastCode(phone) != null && shows("ساخت حساب و ورود") }
        val code = server.lastCode(phone)!!
        field(1).performTextInput("علی رضایی")
        if (wrongFirst) {
            // The wrong code is chosen to differ from the real one: 22222 if the real code is
            // 11111, otherwise 11111.
            field(0).performTextInput(if (code == "11111") "22222" else "11111")
            compose.onNodeWithText("ساخت حساب و ورود").performClick()
            waitFor("کد واردشده درست نیست")
            // Typing appends to a field's text, so the refused code is cleared before the right
            // one goes in.
            field(0).performTextClearance()
        }
        field(0).performTextInput(code)
        compose.onNodeWithText("ساخت حساب و ورود").performClick()
        // The tabs count as reached once "گفتگوها" shows.
        waitFor("گفتگوها")
    }

    /** Runs the main looper's clock forward (the app's timers), letting the IO calls answer. */
    private fun passTime(seconds: Long, until: () -> Boolean) {
        // Runs seconds × 4 steps of 250 ms of looper time, so 3 becomes 12 steps. The short sleeps
        // only let IO threads answer, and the loop stops early once until() holds.
        repeat(seconds.toInt() * 4) {
            if (until()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            Thread.sleep(20)
            compose.waitForIdle()
        }
    }

    @Test
    fun loginRefusesAWrongCodeThenReachesTheTabs() {
        login(wrongFirst = true)
        // Checks on the server side that a session belongs to the phone and that the typed name
        // was stored.
        assertTrue(server.state.sessions.containsValue("09121234567"))
        assertEquals("علی رضایی", server.state.users["09121234567"]?.name)
    }

    @Test
    fun resendWaitsForTheCountdown() {
        waitFor("شماره موبایلی")
        field(0).performTextInput("09351112233")
        compose.onNodeWithText("دریافت کد").performClick()
        waitFor("ارسال دوباره تا 60 ثانیه")
        // With a condition that never holds, all 12 steps run.
        passTime(3) { false }
        assertTrue(shows("ارسال دوباره تا 5"))
    }

    @Test
    fun logoutReturnsToTheLoginScreen() {
        login()
        compose.onNodeWithText("تنظیمات").performClick()
        waitFor("امنیت و دستگاه")
        compose.onNodeWithText("امنیت و دستگاه", substring = true).performClick()
        waitFor("خروج از این دستگاه")
        compose.onNodeWithText("خروج از این دستگاه").performClick()
        // The exact-text match finds only the confirm button, not the row tapped above it.
        compose.onNodeWithText("خروج").performClick()
        waitFor("شماره موبایلی")
        // Logout must clear the local session and every session on the server.
        assertFalse(Session.isLoggedIn(compose.activity))
        assertTrue(server.state.sessions.isEmpty())
    }

    @Test
    fun updateBlockComesBeforeLogin() {
        // The BLOCK gate is set through atStart, and the login's "دریافت کد" must never appear.
        waitFor("نسخه 9.0.0 آماده است")
        assertTrue(shows("پشتیبانی"))
        assertFalse(shows("دریافت کد"))
    }

    @Test
    fun updateNoticeLaterMutesIt() {
        waitFor("نسخه 9.0.0 آماده است")
        compose.onNodeWithText("بعدا").performClick()
        compose.waitUntil(5_000) { !shows("نسخه 9.0.0 آماده است") }
        // The mute is stored per version, here "9.0.0".
        assertTrue(Session.updateNoticeMuted(compose.activity, "9.0.0"))
        assertTrue(shows("شماره موبایلی"))
    }

    @Test
    fun requiredTermsAreAcceptedWithTheirCode() {
        // Unlike the atStart switches, this one is set after launch and before login.
        server.termsRequired = true
        login()
        waitFor("برای ادامه، این را بپذیرید")
        // Each item is scrolled into view before it is tapped, since the list may be longer than
        // the screen.
        vm.termsItems.forEach { compose.onNodeWithText(it).performScrollTo().performClick() }
        compose.onNodeWithText("تایید با کد پیامکی").performClick()
        compose.waitUntil(15_000) { server.lastCode("09121234567") != null && shows("کد ۵ رقمی ارسال شده") }
        field(0).performTextInput(server.lastCode("09121234567")!!)
        compose.onNodeWithText("تایید").performClick()
        compose.waitUntil(15_000) { !shows("کد ۵ رقمی ارسال شده") }
        assertNotNull(server.state.users["09121234567"]?.termsAcceptedAt)
        // After the code is confirmed, the server records the acceptance time and the view model
        // no longer blocks.
        assertFalse(vm.termsBlocking)
    }

    @Test
    fun welcomeVoiceLocksTheChatsButNotTheProfile() {
        server.welcomeVoiceRequired = true
        login()
        waitFor("هنوز کامل گوش نداده")
        // "دیدبان" marks the chats list, which the lock keeps hidden.
        assertFalse(shows("دیدبان"))
        compose.onNodeWithText("پروفایل").performClick()
        compose.waitUntil(5_000) { !shows("هنوز کامل گوش نداده") }
        // Leaving for the profile hides the lock's message, but the view model still reports the
        // lock.
        assertTrue(vm.welcomeVoiceLocks)
    }

    @Test
    fun announcementShowsItsBlocksAndIsDismissed() {
        server.announcement = JSONObject("""{"id":"a1","title":"اطلاعیه","body":"","kind":"INFO","priority":1,"blocks":[
            {"type":"heading","alt":"h","text":"بازار فردا تعطیل است","level":1},
            {"type":"paragraph","alt":"p","text":"معاملات از شنبه از سر گرفته می‌شود"},
            {"type":"button","alt":"b","style":"primary","action":{"id":"ok","label":"باشه","verb":"dismiss"}}]}""")
        login()
        waitFor("بازار فردا تعطیل است")
        assertTrue(shows("معاملات از شنبه"))
        compose.onNodeWithText("باشه").performClick()
        // Waits until the server has recorded announcement "a1" as dismissed for this user.
        compose.waitUntil(10_000) { server.state.users["09121234567"]?.dismissed?.contains("a1") == true }
        assertFalse(shows("بازار فردا تعطیل است"))
    }

    @Test
    fun uiConfigColoursTheScreenAndFillsASlot() {
        // The colour is checked on the login screen, before any login.
        waitFor("شماره موبایلی")
        compose.waitForIdle()
        val shot = screenShot(compose)
        // Reads the pixel at the horizontal centre, two rows above the bottom, and expects opaque
        // #123456. The Long literal is converted to Int because getPixel returns an ARGB Int.
        assertEquals(0xFF123456.toInt(), shot.getPixel(shot.width / 2, shot.height - 2))
        // The server's slot above the chats list.
        login()
        waitFor("جلسه پرسش و پاسخ امشب")
        // The slot's button opens the server's page.
        compose.onNodeWithText("پرسش‌های رایج").performClick()
        // The page text appears only after the slot's button is tapped.
        waitFor("معاملات ساعت ۹ آغاز می‌شود")
    }
}
