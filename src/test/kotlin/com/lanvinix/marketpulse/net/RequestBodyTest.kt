/*
 * Runs Api.request against an in-process HttpServer on a free loopback port, with HostOverride
 * pointing the app at it. Each request path picks a status, an optional header and a body from
 * answers. The handler also records each request's Cookie header in order, so tests can check what
 * the session sends back. start clears Session before each test, so the first request carries no
 * cookie, and stop resets HostOverride.
 */
package com.lanvinix.marketpulse.net

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Api.request through RequestBody and DirectNetwork against a local server set as HostOverride. */
@RunWith(RobolectricTestRunner::class)
class RequestBodyTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var server: HttpServer
    /**
     * One entry per handled request, in call order; an entry is null when the request had no
     * Cookie header.
     */
    private val seenCookies = ArrayList<String?>()

    // path -> (status, extra header, body)
    private val answers = mapOf(
        "/ok" to Triple(200, "Set-Cookie" to "auth-token=t1; Path=/", """{"success":true,"data":{"n":7}}"""),
        "/blank" to Triple(204, null, ""),
        "/refused" to Triple(200, null, """{"success":false,"message":"نه"}"""),
        "/own401" to Triple(401, null, """{"success":false,"message":"وارد شوید"}"""),
        "/own403" to Triple(403, null, """{"success":false,"message":"اشتراک"}"""),
        "/proxy403" to Triple(403, null, "<html>blocked</html>"),
        "/gone" to Triple(500, null, """{"message":"خراب"}"""),
        "/login" to Triple(307, "Location" to "/login?next=%2F", ""),
        "/away" to Triple(307, "Location" to "https://elsewhere.example/x", ""),
    )

    @Before
    fun start() {
        // Port 0 lets the system choose a free port, and a backlog of 0 uses the system default.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            seenCookies.add(ex.requestHeaders.getFirst("Cookie"))
            // getValue throws for a path that answers lacks, so an unknown path gets no scripted
            // answer.
            val (code, header, body) = answers.getValue(ex.requestURI.path)
            header?.let { ex.responseHeaders.add(it.first, it.second) }
            val bytes = body.toByteArray()
            // A length of -1 tells HttpServer there is no body, as for the 204 and both 307
            // answers; 0 would mean a chunked body.
            ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
            ex.close()
        }
        server.start()
        HostOverride.baseUrl = "http://127.0.0.1:${server.address.port}"
        Session.clear(context)
    }

    @After
    fun stop() {
        HostOverride.baseUrl = null
        server.stop(0)
    }

    /**
     * runBlocking waits for each request, so the recorded cookies and the results follow the order
     * of the calls.
     */
    private fun call(path: String, method: String = "GET") = runBlocking { Api.request(context, method, path) }

    @Test
    fun successBodiesAndTheCookieRoundTrip() {
        val ok = call("/ok") as Api.Result.Ok
        assertEquals(7, ok.data.getJSONObject("data").getInt("n"))
        // The auth-token cookie is kept and sent back on the next request.
        assertEquals("t1", Session.token(context))
        assertTrue(call("/blank", "DELETE") is Api.Result.Ok)
        // Two requests give two entries: the first has no cookie after Session.clear, and the
        // second carries the token set by /ok.
        assertEquals(listOf(null, "auth-token=t1"), seenCookies)
    }

    @Test
    fun errorsKeepTheirCodeOnlyWhenTheBodyIsOurs() {
        val refused = call("/refused") as Api.Result.Err
        assertEquals("نه" to 200, refused.message to refused.status)
        val login = call("/own401") as Api.Result.Err
        assertTrue(login.needsLogin)
        assertEquals("وارد شوید", login.message)
        assertTrue((call("/own403") as Api.Result.Err).needsSubscription)
        // A 401/403 whose body is not our API's (a proxy page) reads as the server being away.
        assertEquals(503, (call("/proxy403") as Api.Result.Err).status)
        // A 500 whose JSON has a message but no success field still keeps its own status and
        // message.
        assertEquals("خراب" to 500, (call("/gone") as Api.Result.Err).let { it.message to it.status })
    }

    @Test
    fun aRedirectToOurLoginPageIsALoggedOutAnswer() {
        assertTrue((call("/login") as Api.Result.Err).needsLogin)
        // A 307 whose Location leaves the host reads as the server being away (503), unlike the
        // /login redirect above.
        assertEquals(503, (call("/away") as Api.Result.Err).status)
    }
}
