package com.lanvinix.marketpulse.v6

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ApplicationProvider
import com.lanvinix.marketpulse.JobApp
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The server-channel jobs (J20 J21 J22 J23 J28), each through MainActivity as a new user meets
 * them, against the stand-in's two seed channels: «آموزش بورس» (free) and «اتاق معامله VIP»
 * (for swing subscribers).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class ChannelJobsTest {
    @get:Rule(order = 0) val app = JobApp { publisher("09121234567", true) }

    /** On a failure, the texts on screen. */
    @get:Rule(order = 1) val dump = object : org.junit.rules.TestWatcher() {
        override fun failed(e: Throwable, d: org.junit.runner.Description) {
            val roots = app.compose.onAllNodes(androidx.compose.ui.test.isRoot())
            for (i in 0 until roots.fetchSemanticsNodes().size) println("SCREEN " + roots[i].printToString(Int.MAX_VALUE).lines()
                .filter { "Text =" in it || "ContentDescription =" in it || "EditableText" in it }.joinToString("\n"))
        }
    }

    private val free = "آموزش بورس"
    private val vip = "اتاق معامله VIP"
    private fun channel(title: String) = app.server.state.channels.first { it.profile.title == title }
    private fun texts(title: String) = synchronized(app.server.state) { channel(title).messages.filter { !it.optBoolean("deleted") }.map { it.optString("text") } }

    /** Opens a channel from the chat list (a tap while the list still settles may miss: tap again). */
    private fun open(title: String) {
        app.waitFor(title)
        repeat(3) {
            if (app.compose.onAllNodes(hasContentDescription("بازگشت")).fetchSemanticsNodes().isEmpty()) {
                app.compose.onAllNodesWithText(title).onFirst().performClick()
                app.compose.waitForIdle()
            }
        }
        app.until { app.compose.onAllNodes(hasContentDescription("بازگشت")).fetchSemanticsNodes().isNotEmpty() }
    }

    /** Logs in as a subscriber (a publisher needs one to publish), past the Telegram bot offer. */
    private fun subscriberLogin() {
        app.server.setPlan(app.phone, "SwingVIP")
        app.login()
        app.waitFor("اتصال ربات")
        app.click("بعدا")
    }

    /** Lets [ms] of the app's own delays (the main looper's clock) go by. */
    private fun pass(ms: Long) = shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms))

    /** The channel stores are objects: a test starts them empty, as a fresh process would. */
    @org.junit.Before fun fresh() {
        com.lanvinix.marketpulse.v6.server.ChannelStore.clear()
        com.lanvinix.marketpulse.v6.server.ChannelOutbox.clear()
    }

    /** Taps a message (its menu opens on a tap too) and picks [item]. */
    private fun menu(message: String, item: String) {
        app.waitFor(message)
        app.compose.onAllNodesWithText(message, substring = true).onFirst().performClick()
        app.waitFor(item)
        app.compose.onNodeWithText(item).performClick()
    }

    private fun type(text: String) {
        app.lastField().performTextClearance()
        app.lastField().performTextInput(text)
    }

    private fun send() = app.compose.onNodeWithContentDescription("ارسال").performClick()

    @Test fun j20ReadChannelLiveMarkReadMute() {
        app.login()
        // The list row: title, last message and three unread.
        app.waitFor("درس دوم: حد ضرر")
        open(free)
        app.waitFor("درس اول: صف خرید")
        // Read as it shows.
        app.compose.mainClock.advanceTimeBy(1_000)
        pass(4_000)
        app.compose.mainClock.advanceTimeBy(1_000)
        pass(4_000)
        app.until { synchronized(app.server.state) { channel(free).read.values.any { it == 3L } } }
        // Live: a message posted elsewhere shows in the open channel.
        app.server.channelPost(free, "درس سوم: حجم معاملات را ببینید.")
        app.waitFor("درس سوم: حجم معاملات")
        app.compose.onNodeWithContentDescription("بازگشت").performClick()
        app.waitFor(vip)
        // Mute from the row's menu.
        app.compose.onAllNodesWithText(free).onFirst().performTouchInput { longClick() }
        app.click("بی‌صدا کردن")
        app.until { synchronized(app.server.state) { channel(free).muted.isNotEmpty() } }
    }

    @Test fun j21PostReplyEditDeleteForward() {
        app.login()
        open(free)
        app.waitFor("درس اول: صف خرید")
        // Blank text is not sent: the mic stands where the send button would.
        type("   ")
        assertTrue(app.compose.onAllNodes(hasContentDescription("ارسال")).fetchSemanticsNodes().isEmpty())
        type("سلام به همه")
        send()
        app.until { "سلام به همه" in texts(free) }
        // Reply.
        menu("درس دوم: حد ضرر", "پاسخ")
        type("پاسخ من")
        send()
        app.until { synchronized(app.server.state) { channel(free).messages.any { it.optString("text") == "پاسخ من" && it.optJSONObject("replyTo") != null } } }
        // Edit.
        menu("سلام به همه", "ویرایش")
        type("سلام دوباره")
        app.compose.onNodeWithContentDescription("ذخیره ویرایش").performClick()
        app.until { "سلام دوباره" in texts(free) }
        // Delete, after a confirm.
        menu("سلام دوباره", "حذف")
        app.waitFor("حذف پیام")
        app.compose.onAllNodesWithText("حذف").onLast().performClick()
        app.until { "سلام دوباره" !in texts(free) }
        // Forward to the other channel.
        menu("درس اول: صف خرید", "هدایت")
        app.waitFor("هدایت به…")
        app.compose.onAllNodesWithText(vip).onLast().performClick()
        app.compose.onNodeWithText("هدایت").performClick()
        app.until { synchronized(app.server.state) { channel(vip).messages.any { it.optJSONObject("forwardedFrom") != null && it.optString("text").startsWith("درس اول") } } }
    }

    @Test fun j21PhotoAndVoice() {
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        app.login()
        open(free)
        app.waitFor("درس اول: صف خرید")
        // A photo from the picker.
        app.compose.onNodeWithContentDescription("پیوست").performClick()
        app.click("عکس")
        app.compose.waitForIdle()
        val png = File.createTempFile("pick", ".png").apply { writeBytes(tinyPng()) }
        val activity = shadowOf(app.compose.activity)
        val started = activity.nextStartedActivityForResult
        activity.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        app.until { synchronized(app.server.state) { channel(free).messages.any { it.optString("kind") == "image" } } }
        // A voice: hold the mic, speak, let go.
        val mic = app.compose.onNodeWithText("نگه دارید و حرف بزنید").fetchSemanticsNode().boundsInRoot.center
        val before = System.currentTimeMillis()
        app.compose.onRoot().performTouchInput { down(mic) }
        app.waitFor("برای لغو بکشید")
        // The recorder writes nothing on the JVM: put a take where it records (voice_<now>.m4a,
        // now on the app's clock, which may be the JVM's or Robolectric's standing one).
        val shadowNow = org.robolectric.shadows.ShadowSystem.currentTimeMillis()
        val take = ByteArray(4000) { it.toByte() }
        for (t in (before - 50..System.currentTimeMillis()) + (shadowNow - 2_000..shadowNow)) File(app.compose.activity.cacheDir, "voice_$t.m4a").writeBytes(take)
        app.compose.onRoot().performTouchInput { advanceEventTime(2_000); up() }
        app.until { synchronized(app.server.state) { channel(free).messages.any { it.optString("kind") == "voice" } } }
    }

    @Test fun j22CreateAccessAdminsArchive() {
        subscriberLogin()
        app.waitFor(free)
        app.compose.onNodeWithContentDescription("انتشار").performClick()
        app.click("کانال تازه")
        app.waitFor("نام کانال")
        app.fields()[0].performTextInput("کانال نوسان")
        // With no way in switched on, only its admins read it.
        app.click("ساختن کانال")
        app.until { synchronized(app.server.state) { app.server.state.channels.any { it.profile.title == "کانال نوسان" } } }
        val ch = channel("کانال نوسان")
        // An admin by phone, then removed.
        app.waitFor("مدیران کانال")
        app.scrollTo("شماره موبایل مدیر تازه")
        app.lastField().performTextInput("09351112233")
        // The add button is the field's round neighbour with no text.
        val field = app.lastField().fetchSemanticsNode().boundsInRoot
        val add = app.compose.onAllNodes(hasClickAction() and !hasSetTextAction()).fetchSemanticsNodes()
            .map { it.boundsInRoot }.first { kotlin.math.abs(it.center.y - field.center.y) < 20 && it.width < it.height * 1.5f }
        app.compose.onRoot().performTouchInput { click(add.center) }
        app.until { synchronized(app.server.state) { "09351112233" in ch.admins } }
        app.until { app.compose.onAllNodesWithContentDescription("برداشتن مدیر").fetchSemanticsNodes().isNotEmpty() }
        app.compose.onNodeWithContentDescription("برداشتن مدیر").performClick()
        app.until { synchronized(app.server.state) { ch.admins.isEmpty() } }
        // Access: swing VIP subscribers may read it too, and so may the holders of a plan the website sells.
        app.click("مشترکان VIP نوسانگیری", part = true)
        app.click("اشتراک سوئینگ VIP", part = true)
        app.click("ذخیره")
        app.until { synchronized(app.server.state) { !ch.free && ch.plans.toSet() == setOf("vip", "plan:SwingVIP") } }
        // Archive, from the channel's settings.
        open("کانال نوسان")
        app.compose.onAllNodesWithText("کانال نوسان").onLast().performClick()
        app.waitFor("افزودن ناظر")
        app.click("افزودن ناظر")
        app.waitFor("بایگانی کانال")
        app.click("بایگانی کانال")
        app.waitFor("این کانال بایگانی شود؟")
        app.click("بایگانی")
        app.until { synchronized(app.server.state) { ch.archived } }
        // Back on the chats list, with no page of the archived channel left open.
        app.until { NavBus.nav!!.stack.isEmpty() && !app.shows("کانال نوسان") }
    }

    @Test fun j23LockedChannelShowsPlansAndStaysUnpaid() {
        app.server.publisher(app.phone, false)
        app.server.setPlan(app.phone, null)
        app.login()
        open(vip)
        app.waitFor("برای دیدن این کانال یکی از این اشتراک‌ها لازم است")
        app.waitFor("اشتراک سوئینگ VIP")
        app.waitFor("تمدید سه‌ماهه سوئینگ")
        app.compose.onAllNodesWithText("خرید").onFirst().performClick()
        app.waitFor("پرداخت انجام نشد")
        assertFalse(app.shows("برنامه معاملات هفته"))
        assertTrue(app.server.state.plans[app.phone] == null)
    }

    @Test fun j28SearchFindsPostVideoAndChannelMessage() {
        subscriberLogin()
        // The channel's messages are searched once loaded (the chats list's row shows the text before).
        open(vip)
        app.until { com.lanvinix.marketpulse.v6.server.ChannelStore.messages.values.any { l -> l.any { "فولاد را تا محدوده" in it.text } } }
        app.compose.onNodeWithContentDescription("بازگشت").performClick()
        // Counted once the channel's page has gone, so only the chats list's copy is counted.
        app.until { NavBus.nav!!.stack.isEmpty() && app.compose.onAllNodes(hasContentDescription("بازگشت")).fetchSemanticsNodes().isEmpty() }
        app.compose.onNodeWithContentDescription("جست‌وجو").performClick()
        fun count(t: String) = app.compose.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().size
        val message = count("فولاد را تا محدوده")
        assertEquals(0, count("تحلیل فولاد"))
        app.lastField().performTextInput("فولاد")
        app.waitFor("ویدیو نمادهای پرتراکنش امروز")
        app.waitFor("تحلیل فولاد")
        app.until { count("فولاد را تا محدوده") > message }
    }

    private fun tinyPng(): ByteArray {
        val img = java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB)
        return java.io.ByteArrayOutputStream().also { javax.imageio.ImageIO.write(img, "png", it) }.toByteArray()
    }
}
