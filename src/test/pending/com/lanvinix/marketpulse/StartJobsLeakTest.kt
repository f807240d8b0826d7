package com.lanvinix.marketpulse

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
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
import androidx.test.core.app.ApplicationProvider
import com.lanvinix.marketpulse.net.HostOverride
import com.lanvinix.marketpulse.net.Session
import com.lanvinix.marketpulse.ui.AppViewModel
import java.time.Duration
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

/*
 * PENDING (J3 notice, J48), not yet passing in StartJobsTest's run order. Notice: after a test that
 * logged in, the next view model starts logged in and a 401 signs it out (toast "نشست شما منقضی
 * شده"); the "later" mute is then not found (Session.updateNoticeMuted false). Offline: right after
 * login the chats title already reads "در حال اتصال" (NetStatus is a static object started once per
 * sandbox, with the first test's context), so "دیدبان" never shows. Needs the app's static state
 * (NetStatus, the previous test's calls) to start fresh per test, or a look at NetStatus's first-answer rule.
 */
/**
 * The jobs of the start (J1 J2 J3 J30 J31 J32 J33 J48), each through MainActivity as a new user
 * meets it, against the in-process stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class StartJobsLeakTest {
    private val server = StandInServer()
    private val compose = createAndroidComposeRule<MainActivity>()

    /** Switches a test needs before the app starts (the view model reads them at its start). */
    private val atStart: Map<String, StandInServer.() -> Unit> = mapOf(
        "updateNoticeLaterMutesIt" to { versionGate = VersionGate.NOTICE },
        "updateBlockComesBeforeLogin" to { versionGate = VersionGate.BLOCK },
        "uiConfigColoursTheScreen" to {
            val c = JSONObject().put("appBg", "#123456")
            uiConfig = JSONObject().put("theme", JSONObject().put("dark", c).put("light", c)).put("slots", JSONObject())
        },
    )

    @get:Rule
    val rules: TestRule = RuleChain.outerRule { base, d ->
        object : Statement() {
            override fun evaluate() {
                server.start()
                // The sandbox keeps the app's preferences from the test before; each test starts logged out.
                ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("nabze_session", Context.MODE_PRIVATE).edit().clear().commit()
                atStart[d.methodName]?.invoke(server)
                HostOverride.baseUrl = server.baseUrl
                try { base.evaluate() } finally { HostOverride.baseUrl = null; server.stop() }
            }
        }
    }.around(compose)

    private val vm: AppViewModel get() = ViewModelProvider(compose.activity)[AppViewModel::class.java]

    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(text: String) = compose.waitUntil(15_000) { shows(text) }

    private fun field(i: Int) = compose.onAllNodes(hasSetTextAction())[i]

    /** J1 as a new user: the phone, a wrong code refused, then the right one with a name; the tabs follow. */
    private fun login(phone: String = "09121234567", wrongFirst: Boolean = false) {
        waitFor("شماره موبایلی")
        field(0).performTextInput(phone)
        compose.onNodeWithText("دریافت کد").performClick()
        compose.waitUntil(15_000) { server.lastCode(phone) != null && shows("ساخت حساب و ورود") }
        val code = server.lastCode(phone)!!
        field(1).performTextInput("علی رضایی")
        if (wrongFirst) {
            field(0).performTextInput(if (code == "11111") "22222" else "11111")
            compose.onNodeWithText("ساخت حساب و ورود").performClick()
            waitFor("کد واردشده درست نیست")
            field(0).performTextClearance()
        }
        field(0).performTextInput(code)
        compose.onNodeWithText("ساخت حساب و ورود").performClick()
        waitFor("گفتگوها")
    }

    /** Runs the main looper's clock forward (the app's timers), letting the IO calls answer. */
    private fun passTime(seconds: Long, until: () -> Boolean) {
        repeat(seconds.toInt() * 4) {
            if (until()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            Thread.sleep(20)
            compose.waitForIdle()
        }
    }

    @Test
    fun updateNoticeLaterMutesIt() {
        waitFor("نسخه 9.0.0 آماده است")
        compose.onNodeWithText("بعدا").performClick()
        compose.waitUntil(5_000) { !shows("نسخه 9.0.0 آماده است") }
        assertTrue(Session.updateNoticeMuted(compose.activity, "9.0.0"))
        assertTrue(shows("شماره موبایلی"))
    }

    @Test
    fun offlineBannerShowsWhileTheServerIsDownAndGoesWhenItReturns() {
        login()
        waitFor("دیدبان")
        server.down = true
        passTime(60) { shows("در حال اتصال") }
        assertTrue(shows("در حال اتصال"))
        server.down = false
        passTime(120) { !shows("در حال اتصال") }
        assertTrue(shows("دیدبان"))
    }
}
