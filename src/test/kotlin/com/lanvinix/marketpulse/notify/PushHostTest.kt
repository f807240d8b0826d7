/*
 * Drives the push path as the Android host would: Robolectric builds PushService and
 * MissedPushJob, and the app's calls reach StandInServer through HostOverride. The checks read the
 * server's state (each user's device tokens and acked delivery ids) and the notifications held by
 * the shadow NotificationManager. Tests sign in through Api.sendOtp and verifyOtp, so Session
 * holds the server's cookie. await polls because token registration and acks finish off the test
 * thread. PushShow.show is also called directly to see how muted chats, the notifications switch
 * and AppViewModel's sound and wake switches decide whether and how a push appears.
 */
package com.lanvinix.marketpulse.notify

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import com.lanvinix.marketpulse.MainActivity
import com.lanvinix.marketpulse.net.Api
import com.lanvinix.marketpulse.net.HostOverride
import com.lanvinix.marketpulse.net.Session
import com.lanvinix.marketpulse.ui.AppViewModel
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import stubs.server.StandInServer

/**
 * J40 from the host's side: Robolectric hands [PushService] a token and a pushed message and
 * runs [MissedPushJob], against the stand-in; and what the notification settings make of a push.
 */
@RunWith(RobolectricTestRunner::class)
class PushHostTest {
    private val server = StandInServer()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val phone = "09121234567"
    /**
     * A getter, so each read returns the notifications posted up to that moment.
     */
    private val shown get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Before
    fun start() {
        HostOverride.baseUrl = server.start().baseUrl
        // The permission is granted before each test so that notifications can be posted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @After
    fun stop() {
        HostOverride.baseUrl = null
        server.stop()
    }

    /** J1 through the app's own calls, so the session holds the stand-in's cookie. */
    private fun signIn() = runBlocking {
        Api.sendOtp(app, phone)
        // lastCode returns the code the server issued for this phone; the !! fails the test if
        // sendOtp did not reach the server.
        Api.verifyOtp(app, phone, server.lastCode(phone)!!, "علی رضایی")
        assertTrue(Session.isLoggedIn(app))
    }

    private fun await(done: () -> Boolean) {
        // Polls every 20 ms for up to 10 s; the final assertTrue checks again, so a timeout fails
        // the test.
        val until = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < until) Thread.sleep(20)
        assertTrue(done())
    }

    /**
     * The user exists on the server only after signIn, and the !! fails the test if it does not.
     */
    private fun user() = server.state.users[phone]!!

    /** A job run as the system would start it (its parameters carry no extras: a catch-up run). */
    private fun runJob() {
        // Reads the static theUnsafe field by reflection; its allocateInstance builds a
        // JobParameters without running a constructor, so every field is null or zero and the job
        // sees no extras.
        val unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null)
        val params = unsafe.javaClass.getMethod("allocateInstance", Class::class.java).invoke(unsafe, JobParameters::class.java) as JobParameters
        // The assertion expects onStartJob to return true, meaning the job's work goes on after it
        // returns, so callers await its effects.
        assertTrue(Robolectric.buildService(MissedPushJob::class.java).create().get().onStartJob(params))
    }

    @Test
    fun aNewTokenIsRegisteredOnlyWhenSignedIn() {
        val service = Robolectric.buildService(PushService::class.java).create().get()
        // Sent before any session exists; the check below expects this token never to reach the
        // server.
        service.onNewToken("token-before-login")
        signIn()
        service.onNewToken("token-after-login")
        await { "token-after-login" in user().deviceTokens }
        assertFalse("token-before-login" in user().deviceTokens)
    }

    @Test
    fun aPushedChannelMessageIsShownItsTapOpensTheChatAndItIsAcked() {
        signIn()
        val ch = server.state.channels.first { it.free }
        // The delivery id that must later appear in the user's acked list.
        val did = "c:ev-test-0001"
        Robolectric.buildService(PushService::class.java).create().get().onMessageReceived(
            RemoteMessage.Builder("sender@fcm.googleapis.com").setData(mapOf(
                "kind" to "CHANNEL_MESSAGE", "channelId" to ch.id, "title" to "آموزش بورس", "body" to "درس سوم", "did" to did,
            )).build(),
        )
        // single() also checks that exactly one notification was posted.
        val n = shown.single()
        assertEquals("آموزش بورس", n.extras.getString("android.title"))
        // savedIntent is the Intent that the notification's PendingIntent would start.
        val tap = shadowOf(n.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component?.className)
        assertEquals("ch:${ch.id}", tap.getStringExtra("open_chat"))
        // The delivery id waits in the queue for the ack job, which the host runs.
        assertNotNull(shadowOf(app.getSystemService(JobScheduler::class.java)).getPendingJob(MissedPushJob.ACK_JOB_ID))
        runJob()
        await { did in user().acked }
    }

    @Test
    fun missedPushesAreCaughtUpShownAndAcked() {
        server.setPlan(phone, "SwingVIP")
        signIn()
        // After login the app sets the cursor at the server's present and schedules the job.
        MissedPushJob.ensure(app)
        await { shadowOf(app.getSystemService(JobScheduler::class.java)).getPendingJob(MissedPushJob.JOB_ID) != null }
        val ch = server.state.channels.first { it.free }
        // Adds the message under server.state's monitor, with seq and rev both raised by one so it
        // is newer than the cursor set at login; publishedAt is 1 ms ahead of now.
        synchronized(server.state) {
            ch.messages += JSONObject().put("id", "m-late").put("seq", ++ch.seq).put("rev", ++ch.rev).put("deleted", false)
                .put("kind", "text").put("text", "درس سوم: صف فروش").put("entities", JSONArray())
                .put("publishedAt", System.currentTimeMillis() + 1).put("silent", false)
        }
        // After 5 ms the clock is past the message's publishedAt.
        Thread.sleep(5)
        runJob()
        // The ack for the caught-up message has a "c:ev-m-late-" prefix, built from the message id
        // "m-late".
        await { user().acked.any { it.startsWith("c:ev-m-late-") } }
        assertEquals("درس سوم: صف فروش", shown.single().extras.getString("android.text"))
    }

    @Test
    fun aMutedChatShowsNothingAndNotificationsOffShowNothing() {
        signIn()
        // With the "advice" chat muted, the MARKET_VOICE push below shows nothing.
        Session.setMutedChannels(app, setOf("advice"))
        PushShow.show(app, mapOf("kind" to "MARKET_VOICE", "title" to "یادداشت بازار", "body" to "پیام صوتی تازه"))
        assertTrue(shown.isEmpty())
        Session.setNotificationsEnabled(app, false)
        PushShow.show(app, mapOf("kind" to "SIGNAL", "title" to "خرید فولاد", "body" to "سیگنال تازه"))
        assertTrue(shown.isEmpty())
        Session.setNotificationsEnabled(app, true)
        // Both earlier pushes showed nothing, so single() sees only this one.
        PushShow.show(app, mapOf("kind" to "SIGNAL", "title" to "خرید فولاد", "body" to "سیگنال تازه"))
        assertEquals("خرید فولاد", shown.single().extras.getString("android.title"))
    }

    @Test
    fun theSoundAndWakeSwitchesShapeASignal() {
        signIn()
        // Each call has its own eventKey (SIGNAL:1, then SIGNAL:2).
        PushShow.show(app, mapOf("kind" to "SIGNAL", "eventKey" to "SIGNAL:1", "title" to "خرید فولاد", "body" to "سیگنال تازه"))
        assertEquals("signals", shown.single().channelId)
        // With the default switches, a signal also takes a wake lock.
        assertNotNull(ShadowPowerManager.getLatestWakeLock())
        // Cleared so that the null check below sees only what the second push does.
        ShadowPowerManager.clearWakeLocks()

        // The switches are changed through AppViewModel, the same path the settings screen uses.
        val vm = AppViewModel(app)
        vm.updateSoundSignals(false)
        vm.updateWakeScreen(false)
        PushShow.show(app, mapOf("kind" to "SIGNAL", "eventKey" to "SIGNAL:2", "title" to "فروش شپنا", "body" to "سیگنال تازه"))
        // Still shown, on the channel without sound, and the screen stays off.
        assertEquals("signals_quiet", shown.single { it.extras.getString("android.title") == "فروش شپنا" }.channelId)
        assertNull(ShadowPowerManager.getLatestWakeLock())
    }
}
