/*
 * Runs AppViewModel's phone login against an in-process HTTP server on a free loopback port, and
 * HostOverride.baseUrl points the app at that server between start and stop. The server answers
 * send-otp with isNewUser true, so the view model should stop at the code step and ask for a name.
 * Login succeeds for one code and name pair, sets an auth-token cookie and returns 200; any other
 * pair gets a 400 with a message. The test calls the view model directly, and await runs the
 * Robolectric main looper while the requests complete.
 */
package com.lanvinix.marketpulse.ui

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.lanvinix.marketpulse.net.HostOverride
import com.lanvinix.marketpulse.net.Session
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * J1's code step against a tiny server: a new number asks for a name, a wrong code is refused
 * with the server's message, and only the right code (its `auth-token` cookie) logs in.
 */
@RunWith(RobolectricTestRunner::class)
class LoginOtpTest {
    private lateinit var server: HttpServer
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun start() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val body = ex.requestBody.readBytes().decodeToString().ifBlank { "{}" }
            val (status, answer) = when (ex.requestURI.path) {
                "/api/auth/phone/send-otp" -> 200 to """{"success":true,"data":{"isNewUser":true}}"""
                "/api/auth/phone/login" -> {
                    val req = JSONObject(body)
                    // Code and name must both match, so the test's first try with 13579 and the
                    // right name falls to the 400 branch.
                    if (req.optString("code") == "24680" && req.optString("name") == "سارا") {
                        ex.responseHeaders.add("Set-Cookie", "auth-token=t1; Path=/")
                        200 to """{"success":true,"data":{"user":{"name":"سارا"}}}"""
                    } else 400 to """{"success":false,"message":"کد وارد شده درست نیست"}"""
                }
                else -> 200 to """{"success":true,"data":{}}"""
            }
            val bytes = answer.toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            // The length passed is the byte count, not the character count: the Persian text takes
            // two bytes per letter in UTF-8, so using answer.length would cut the body short.
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        // This is set after start so that the bound port is known.
        HostOverride.baseUrl = "http://127.0.0.1:${server.address.port}"
    }

    @After
    fun stop() {
        // The override is cleared so that later tests in the same process do not call a stopped
        // server.
        HostOverride.baseUrl = null
        server.stop(0)
    }

    // Runs the main looper until [done] holds; the calls themselves run on Dispatchers.IO.
    private fun await(done: () -> Boolean) {
        // There is a 10-second deadline. On timeout, await returns without failing and leaves the
        // next assertion to report the problem.
        val until = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // One last idle delivers anything posted to the main thread after the final check.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun newNumberNeedsNameAndOnlyTheRightCodeLogsIn() {
        val vm = AppViewModel(app)
        // The phone is typed in Persian digits, and the test expects it stored as ASCII digits.
        vm.updateLoginPhone("۰۹۱۲۱۲۳۴۵۶۷")
        assertEquals("09121234567", vm.loginPhone)
        vm.requestOtp()
        await { vm.loginStep == LoginStep.Code }
        assertTrue(vm.loginNeedsName)

        vm.updateLoginCode("13579")
        vm.updateLoginName("سارا")
        vm.verifyOtp()
        await { !vm.loginBusy }
        assertEquals("کد وارد شده درست نیست", vm.loginError)
        assertFalse(vm.loggedIn)

        // The name from the failed try is still set, so only the code changes here.
        vm.updateLoginCode("24680")
        vm.verifyOtp()
        await { vm.loggedIn }
        assertTrue(vm.loggedIn)
        assertTrue(Session.isLoggedIn(app))
        assertEquals("سارا", Session.userName(app))
    }
}
