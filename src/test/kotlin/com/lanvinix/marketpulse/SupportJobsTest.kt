package com.lanvinix.marketpulse

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.ParcelFileDescriptor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.google.firebase.messaging.RemoteMessage
import com.lanvinix.marketpulse.net.AttachedFile
import com.lanvinix.marketpulse.net.DocCache
import com.lanvinix.marketpulse.net.DocSave
import com.lanvinix.marketpulse.net.HostOverride
import com.lanvinix.marketpulse.net.Session
import com.lanvinix.marketpulse.notify.PushService
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.v6.NavBus
import com.lanvinix.marketpulse.v6.Route
import com.lanvinix.marketpulse.v6.chats.SysChat
import com.lanvinix.marketpulse.v6.chats.sysName
import java.io.File
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import stubs.server.StandInServer

/**
 * The jobs of support, the Telegram bot, notifications, push and protected documents
 * (J39 J40 J41 J42 J43), each through MainActivity as a new user meets them, against the
 * in-process stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi", shadows = [NoPdfRenderer::class])
class SupportJobsTest {
    private val server = StandInServer()
    private val compose = createAndroidComposeRule<MainActivity>()
    private val phone = "09121234567"

    @get:Rule
    val rules: TestRule = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            freshApp()
            HostOverride.baseUrl = server.start().baseUrl
            shadowOf(ApplicationProvider.getApplicationContext<Application>())
                .grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        }

        override fun after() {
            HostOverride.baseUrl = null
            server.stop()
        }
    }).around(compose)

    private val vm: AppViewModel get() = ViewModelProvider(compose.activity)[AppViewModel::class.java]
    private fun user() = server.state.users[phone]!!
    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = until { shows(text) }

    /** Lets the app run (the main looper and its IO calls) until [done] holds, up to 15 s. */
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "still waiting after 15 s" }
            Thread.sleep(50)
            compose.waitForIdle()
        }
    }

    /** Taps the node with [text] (the whole text, or a part with [part]) once it is the only one (a page sliding out may show it too), scrolled into view where it scrolls. */
    private fun click(text: String, part: Boolean = false) {
        until { compose.onAllNodesWithText(text, substring = part).fetchSemanticsNodes().size == 1 }
        val node = compose.onNodeWithText(text, substring = part)
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    /** The text fields on screen; a sheet's come after the screen's under it. */
    private fun fields() = compose.onAllNodes(hasSetTextAction())
    private fun lastField(back: Int = 0) = fields().let { it[it.fetchSemanticsNodes().size - 1 - back] }

    /** J1 as a new user, up to the tabs. */
    private fun login() {
        waitFor("شماره موبایلی")
        fields()[0].performTextInput(phone)
        compose.onNodeWithText("دریافت کد").performClick()
        until { server.lastCode(phone) != null && shows("ساخت حساب و ورود") }
        fields()[1].performTextInput("علی رضایی")
        fields()[0].performTextInput(server.lastCode(phone)!!)
        compose.onNodeWithText("ساخت حساب و ورود").performClick()
        waitFor("گفتگوها")
    }

    private fun openSettings(row: String) {
        compose.onNodeWithText("تنظیمات").performClick()
        waitFor("اعلان‌ها و صداها")
        // The settings list composes its rows as they scroll in.
        val lists = compose.onAllNodes(hasScrollToNodeAction())
        for (i in 0 until lists.fetchSemanticsNodes().size) if (!shows(row)) runCatching { lists[i].performScrollToNode(hasText(row)) }
        click(row)
    }

    @Test
    fun supportTicketWithAFileIsAnsweredAndReplied() {
        login()
        openSettings("پیام به پشتیبانی")
        // No ticket yet: the sheet opens on the new-message form.
        waitFor("پیام تازه به پشتیبانی")
        // An empty message is not sent.
        click("ارسال")
        compose.waitForIdle()
        assertTrue(user().tickets.isEmpty())

        // A file from the system picker.
        val file = File(compose.activity.cacheDir, "report.txt").apply { writeText("balance sheet") }
        click("افزودن فایل", part = true)
        val shadow = shadowOf(compose.activity)
        val pick = shadow.nextStartedActivityForResult
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        waitFor("report.txt")

        lastField(1).performTextInput("برداشت از حساب")
        lastField().performTextInput("برداشت دو روز است انجام نشده")
        click("ارسال")
        until { user().tickets.singleOrNull()?.attachments?.size == 1 }
        // The list shows it (the form's subject field holds the same text until the upload returns);
        // its thread holds the stand-in staff's answer naming the file.
        val row = hasText("برداشت از حساب") and !hasSetTextAction()
        until { compose.onAllNodes(row).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(row).performClick()
        waitFor("همراه 1 فایل (report.txt)")

        lastField().performTextInput("شماره پیگیری ۱۲۳")
        click("ارسال پاسخ")
        waitFor("«شماره پیگیری ۱۲۳» را بررسی می‌کنیم")
        assertEquals(4, user().tickets.single().messages.size)
    }

    @Test
    fun telegramTokenIsSavedTestedAndUnlinked() {
        login()
        openSettings("ربات تلگرام")
        waitFor("توکن ربات")
        lastField().performTextInput("12345:short")
        click("ثبت و اتصال ربات")
        waitFor("توکن درست نیست")
        assertNull(user().botToken)

        val token = "123456789:AAHdqTcvCH1vGWJxfSeofSAs0K5PALDsaw"
        lastField().performTextClearance()
        lastField().performTextInput(token)
        click("ثبت و اتصال ربات")
        waitFor("منتظر Start شما در ربات")
        assertEquals(token, user().botToken)

        click("بررسی اتصال")
        waitFor("شناخته شد")

        click("قطع اتصال ربات")
        click("بله، قطع کن")
        until { user().botToken == null }
        waitFor("ربات جدا شد")
    }

    @Test
    fun notificationsGoOffWithTheCodeOnAgainAndOneChatIsMuted() {
        login()
        openSettings("اعلان‌ها و صداها")
        click("اعلان فوری محتوای تازه")
        waitFor("خاموش شود؟")
        click("ارسال کد تایید")
        waitFor("کد تایید را وارد کنید")
        lastField().performTextInput(server.lastCode(phone)!!)
        click("تایید و خاموش کردن")
        until { !vm.notifications }
        assertFalse(Session.notificationsEnabled(compose.activity))
        assertNotNull(user().notifyOff["push"])

        // On again with one tap, no code.
        click("اعلان فوری محتوای تازه")
        until { vm.notifications }

        click(sysName(SysChat.Advice))
        until { "advice" in Session.mutedChannels(compose.activity) }
    }

    @Test
    fun aNewTokenIsRegisteredAndAPushedMessageOpensItsChat() {
        login()
        val service = Robolectric.buildService(PushService::class.java).create().get()
        service.onNewToken("device-token-1")
        until { "device-token-1" in user().deviceTokens }

        val ch = server.state.channels.first { it.free }
        service.onMessageReceived(RemoteMessage.Builder("sender@fcm.googleapis.com").setData(mapOf(
            "kind" to "CHANNEL_MESSAGE", "channelId" to ch.id, "title" to ch.profile.title, "body" to "درس سوم", "did" to "c:ev-ui-0001",
        )).build())
        val shown = shadowOf(compose.activity.getSystemService(NotificationManager::class.java)).allNotifications.single()
        // The tap: Android hands the intent to the running activity.
        val tap = shadowOf(shown.contentIntent).savedIntent
        compose.runOnUiThread { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(compose.activity, tap) }
        until { (NavBus.nav?.top as? Route.Chat)?.id == "ch:${ch.id}" }
        assertNull(compose.activity.intent.getStringExtra("open_chat"))
    }

    @Test
    fun aPdfOfAPostOpensInTheProtectedViewerAndSaves() {
        server.setPlan(phone, "SwingVIP")
        login()
        val f = AttachedFile("/uploads/docs/seed-folad-report.pdf", "گزارش فصلی فولاد.pdf", 0L, "")
        // On a protected post the file opens only in the in-app viewer, from the sealed copy.
        compose.runOnUiThread { vm.openDoc(f, true) }
        until { NavBus.nav?.top == Route.DocView(f.path, f.name) }
        waitFor(f.name)
        assertNotNull(runBlocking { DocCache.openPrivate(compose.activity, f.path, f.name) })

        // Elsewhere it is saved to Downloads.
        compose.runOnUiThread { DocSave.start(compose.activity, f) { m, _ -> vm.showToast(m) } }
        until { DocSave.states[f.path] is DocSave.State.Saved }
    }
}

/** The JVM host has no PDF engine: a PDF opens there as an unreadable file does, and the viewer says so. */
@Implements(PdfRenderer::class)
class NoPdfRenderer {
    @Implementation
    fun __constructor__(input: ParcelFileDescriptor) { throw IOException("no PDF engine on this host") }
}
