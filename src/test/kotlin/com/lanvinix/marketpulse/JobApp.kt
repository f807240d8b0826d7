package com.lanvinix.marketpulse

import android.Manifest
import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.lanvinix.marketpulse.net.HostOverride
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.v6.V6Prefs
import com.lanvinix.marketpulse.v6.V6Ui
import com.lanvinix.marketpulse.v6.cache.ChanCache
import com.lanvinix.marketpulse.v6.channel.ChatFocus
import com.lanvinix.marketpulse.v6.channel.MsgUi
import com.lanvinix.marketpulse.v6.channel.SysPins
import com.lanvinix.marketpulse.v6.net.OfflineVault
import com.lanvinix.marketpulse.v6.portfolio.BasketView
import com.lanvinix.marketpulse.v6.profile.AccountStore
import com.lanvinix.marketpulse.v6.server.ChannelPlanBuy
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowStatFs
import stubs.server.StandInServer

/**
 * What every job test does around MainActivity: the stand-in started and the app pointed at it,
 * the app logged out, and the steps a user takes (wait for a text, tap, type, log in).
 * Use it as `@get:Rule val app = JobApp()` on a class run by RobolectricTestRunner, with
 * `@GraphicsMode(NATIVE)` and `@Config(qualifiers = "w360dp-h760dp-xhdpi")`.
 * [beforeStart] runs on the started stand-in before the activity starts.
 */
class JobApp(private val beforeStart: StandInServer.() -> Unit = {}) : TestRule {
    val server = StandInServer()
    val compose = createAndroidComposeRule<MainActivity>()
    val phone = "09121234567"

    private val chain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            freshApp()
            shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
            HostOverride.baseUrl = server.start().baseUrl
            server.beforeStart()
        }

        override fun after() {
            HostOverride.baseUrl = null
            server.stop()
        }
    }).around(compose)

    override fun apply(base: Statement, description: Description): Statement = chain.apply(base, description)

    val vm: AppViewModel get() = ViewModelProvider(compose.activity)[AppViewModel::class.java]
    fun user(p: String = phone) = server.state.users[p]!!
    fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    fun waitFor(text: String) = until { shows(text) }

    /** Lets the app run (the main looper and its IO calls) until [done] holds, up to 30 s. */
    fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "still waiting after 30 s" }
            Thread.sleep(50)
            compose.waitForIdle()
        }
    }

    /** Taps the node with [text] (the whole text, or a part with [part]) once it is the only one (a page sliding out may show it too), scrolled into view where it scrolls. */
    fun click(text: String, part: Boolean = false) {
        until { compose.onAllNodesWithText(text, substring = part).fetchSemanticsNodes().size == 1 }
        val node = compose.onNodeWithText(text, substring = part)
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    /** Scrolls the lists on screen until [text] is composed. */
    fun scrollTo(text: String) {
        val lists = compose.onAllNodes(hasScrollToNodeAction())
        for (i in 0 until lists.fetchSemanticsNodes().size) if (!shows(text)) runCatching { lists[i].performScrollToNode(hasText(text, substring = true)) }
    }

    /** The text fields on screen; a sheet's come after the screen's under it. */
    fun fields() = compose.onAllNodes(hasSetTextAction())
    fun lastField(back: Int = 0) = fields().let { it[it.fetchSemanticsNodes().size - 1 - back] }

    /** J1 as a new user, up to the tabs. */
    fun login(p: String = phone, name: String = "علی رضایی") {
        waitFor("شماره موبایلی")
        fields()[0].performTextInput(p)
        compose.onNodeWithText("دریافت کد").performClick()
        until { server.lastCode(p) != null && shows("ساخت حساب و ورود") }
        fields()[1].performTextInput(name)
        fields()[0].performTextInput(server.lastCode(p)!!)
        compose.onNodeWithText("ساخت حساب و ورود").performClick()
        waitFor("گفتگوها")
    }

    /** Opens a row of the settings tab. */
    fun openSettings(row: String) {
        compose.onNodeWithText("تنظیمات").performClick()
        waitFor("اعلان‌ها و صداها")
        // The settings list composes its rows as they scroll in.
        scrollTo(row)
        click(row)
    }
}

/**
 * Starts a test from a logged-out app with nothing left from the test before: Robolectric makes a
 * new Application for each test, but the JVM, and so the app's objects, stay.
 */
fun freshApp() {
    // Lifecycle keeps its first view-model factory (with the first Application) in a static.
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }.set(null, null)
    val app = ApplicationProvider.getApplicationContext<Application>()
    app.getSharedPreferences("nabze_session", Context.MODE_PRIVATE).edit().clear().commit()
    // Robolectric's disk reports no space, so the media cache would drop every file it is not
    // holding: a 32 GiB disk with half of it free, in 4 KiB blocks.
    ShadowStatFs.registerStats(app.noBackupFilesDir, 8_388_608, 4_194_304, 4_194_304)
    // What the app's own logout forgets: mutes, channels, profiles, stories, the offline vault, the account.
    V6Prefs.onLogout()
    ChanCache.onAccountCleared(app)
    OfflineVault.wipe(app)
    AccountStore.clear()
    // What stays over a logout: the shell's place, open sheets and menus, pins and their load time, basket views, a buy.
    V6Ui.tab = "chats"; V6Ui.portSeg = "basket"; V6Ui.folder = "all"; V6Ui.pendingRoute = null; V6Ui.wantSettings = false
    MsgUi.sheet = null; MsgUi.closeMenu()
    SysPins.pins.clear()
    SysPins::class.java.getDeclaredField("lastAt").apply { isAccessible = true }.setLong(null, 0L)
    BasketView.details = false; BasketView.rows.clear()
    ChatFocus.pending?.let { ChatFocus.take(it.chatId) }
    ChannelPlanBuy.clear()
}

/** The activity's window drawn into a bitmap (native graphics draw it as the device would). */
fun screenShot(compose: AndroidComposeTestRule<*, *>): Bitmap {
    val view = compose.activity.window.decorView
    val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    compose.runOnUiThread { view.draw(Canvas(shot)) }
    return shot
}

/** A list that scrolls up and down, not a pager around it. */
val verticalList = hasScrollToNodeAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)

/** Robolectric's network has no internet capability; this gives it one (NetStatus reads it at its start). */
fun deviceOnline() {
    val cm = ApplicationProvider.getApplicationContext<Context>().getSystemService(ConnectivityManager::class.java)!!
    val caps = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) }
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
}
