// A stand-in for the app's backend, written from the client's calls (net/Api*.kt, net/RequestBody.kt
// and the parsers beside them): the HTTP server on the JDK's com.sun.net.httpserver, the routing, the
// `{success, data}` wrapping, the `auth-token` cookie and 401/403. The answers come from StandInState.
package stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * The backend stand-in, started in-process by tests and by the start command.
 *
 * `StandInServer().start()` binds 127.0.0.1 on a free port; [baseUrl] is then
 * `http://127.0.0.1:PORT`. The test switches live on [state]; the common ones are repeated here.
 * OTP codes are printed and read back with [lastCode]: the key is the phone number the code was
 * sent to. Sign-in, a new login phone: that phone. Terms, basket SMS off, a new email, turning a
 * notification setting off: the signed-in user's phone.
 */
class StandInServer {
    /** What users saved, the stand-in's market data and the test switches, in memory. */
    val state = StandInState()

    var versionGate: VersionGate by state::versionGate
    var edgeIps: List<String>? by state::edgeIps
    var termsRequired: Boolean by state::termsRequired
    var welcomeVoiceRequired: Boolean by state::welcomeVoiceRequired
    var announcement: JSONObject? by state::announcement
    var catchupCards: Boolean by state::catchupCards
    var uiConfig: JSONObject by state::uiConfig
    var maxHoldings: Int by state::maxHoldings
    var down: Boolean by state::down

    /** The last OTP code sent to [key] (a phone number), or null when none was sent. */
    fun lastCode(key: String): String? = state.lastCode(key)

    /** Gives [phone] the plan [planId] (e.g. "SwingVIP"), or takes it away with null. Tests only. */
    fun setPlan(phone: String, planId: String?) = state.setPlan(phone, planId)

    /** Makes [phone] a publisher (or not). */
    fun publisher(phone: String, on: Boolean) = state.publisher(phone, on)

    /** Moves every story [hours] into the past (its time posted and its expiry), as if that long had gone by. Tests only. */
    fun ageStories(hours: Int) = synchronized(state) {
        state.stories.forEach { st -> for (k in listOf("createdAt", "expiresAt")) st.o.put(k, st.o.getLong(k) - hours * 3_600_000L) }
    }

    /** Posts [text] in the channel titled [title] as its manager, as from another device. Tests only. */
    fun channelPost(title: String, text: String) = synchronized(state) {
        managerPost(state, state.channels.first { it.profile.title == title }, text)
        (state as java.lang.Object).notifyAll()
    }

    private var http: HttpServer? = null
    private val routes = Routes().apply { authRoutes(); feedRoutes(); holdingRoutes(); publishRoutes(); accountRoutes(); supportRoutes(); videoRoutes(); storyRoutes(); channelRoutes() }

    val baseUrl: String get() = "http://127.0.0.1:" + (http ?: error("not started")).address.port

    fun start(): StandInServer {
        allowPatch()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { handle(it) }
        server.executor = Executors.newFixedThreadPool(16) { r -> Thread(r, "stand-in").apply { isDaemon = true } }
        server.start()
        http = server
        println("stand-in backend at $baseUrl")
        return this
    }

    fun stop() {
        http?.stop(0)
        (http?.executor as? java.util.concurrent.ExecutorService)?.shutdownNow()
        http = null
    }

    private fun handle(ex: HttpExchange) {
        // Offline: the connection is dropped without an answer, as an unreachable server would.
        if (state.down) { ex.close(); return }
        try {
            val path = ex.requestURI.rawPath
            val onPath = routes.list.mapNotNull { r -> r.pattern.matchEntire(path)?.let { r to it } }
            if (onPath.isEmpty()) throw Halt(404, "یافت نشد")
            val (route, m) = onPath.firstOrNull { it.first.method == ex.requestMethod } ?: throw Halt(405, "این روش پشتیبانی نمی‌شود")
            val args = m.groupValues.drop(1).map { URLDecoder.decode(it, "UTF-8") }
            // Every answered request wakes the long polls waiting in [Call.await] to look again.
            val out = synchronized(state) { route.handle(Call(ex, state, args)).also { (state as java.lang.Object).notifyAll() } }
            // A long poll that was waiting when the server went down gets no answer either.
            if (state.down) return
            when (out) {
                is Bytes -> sendBytes(ex, out)
                is JSONObject -> sendJson(ex, 200, out)
                else -> sendJson(ex, 200, JSONObject().put("success", true))
            }
        } catch (h: Halt) {
            sendJson(ex, h.status, JSONObject().put("success", false).put("message", h.message))
        } catch (e: Exception) {
            e.printStackTrace()
            sendJson(ex, 500, JSONObject().put("success", false).put("message", "خطای سرور"))
        } finally {
            ex.close()
        }
    }

    /** JSON out; a GET answer carries an ETag and a matching If-None-Match gets 304. */
    private fun sendJson(ex: HttpExchange, status: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        if (status == 200 && ex.requestMethod == "GET") {
            val tag = "\"" + Integer.toHexString(bytes.contentHashCode()) + "-" + bytes.size + "\""
            ex.responseHeaders.add("ETag", tag)
            if (ex.requestHeaders.getFirst("If-None-Match") == tag) { ex.sendResponseHeaders(304, -1); return }
        }
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    /** A file, with `Range: bytes=a-[b]` answered as 206 (the media cache probes `bytes=0-0`). */
    private fun sendBytes(ex: HttpExchange, f: Bytes) {
        val all = f.data
        ex.responseHeaders.add("Content-Type", f.type)
        ex.responseHeaders.add("Accept-Ranges", "bytes")
        ex.responseHeaders.add("ETag", "\"" + Integer.toHexString(all.contentHashCode()) + "\"")
        val range = ex.requestHeaders.getFirst("Range")?.let { Regex("""bytes=(\d+)-(\d*)""").find(it) }
        if (range == null) {
            ex.sendResponseHeaders(200, all.size.toLong()); ex.responseBody.write(all); return
        }
        val from = range.groupValues[1].toLong()
        if (from >= all.size) {
            ex.responseHeaders.add("Content-Range", "bytes */${all.size}")
            ex.sendResponseHeaders(416, -1); return
        }
        val to = (range.groupValues[2].toLongOrNull() ?: (all.size - 1L)).coerceAtMost(all.size - 1L)
        ex.responseHeaders.add("Content-Range", "bytes $from-$to/${all.size}")
        ex.sendResponseHeaders(206, to - from + 1)
        ex.responseBody.write(all, from.toInt(), (to - from + 1).toInt())
    }
}

/**
 * The host's part: Android's HttpURLConnection sends PATCH, the JVM's (which the app's network
 * code runs on under Robolectric) refuses it in setRequestMethod. Widens the JVM's list of
 * allowed methods once, so the app's PATCH calls reach the stand-in as they reach the backend.
 */
private fun allowPatch() {
    java.net.HttpURLConnection.getFollowRedirects() // initialises the class and its list
    val field = java.net.HttpURLConnection::class.java.getDeclaredField("methods")
    val unsafe = sun.misc.Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as sun.misc.Unsafe
    @Suppress("DEPRECATION") val base = unsafe.staticFieldBase(field)
    @Suppress("DEPRECATION") val offset = unsafe.staticFieldOffset(field)
    @Suppress("UNCHECKED_CAST") val methods = unsafe.getObject(base, offset) as Array<String>
    if ("PATCH" !in methods) unsafe.putObject(base, offset, methods + "PATCH")
}

/** An error answer: `{success:false, message}` with [status]. */
internal class Halt(val status: Int, message: String) : RuntimeException(message)

/** A binary answer (audio, images, video, documents). */
internal class Bytes(val data: ByteArray, val type: String)

internal class Route(val method: String, val pattern: Regex, val handle: (Call) -> Any?)

/** The route table; a `{name}` in a path matches one segment and is handed to the handler. */
internal class Routes {
    val list = ArrayList<Route>()
    private fun add(method: String, path: String, h: (Call) -> Any?) {
        list += Route(method, Regex(path.replace(Regex("\\{[a-z]+}"), "([^/]+)")), h)
    }
    fun get(path: String, h: (Call) -> Any?) = add("GET", path, h)
    fun post(path: String, h: (Call) -> Any?) = add("POST", path, h)
    fun put(path: String, h: (Call) -> Any?) = add("PUT", path, h)
    fun delete(path: String, h: (Call) -> Any?) = add("DELETE", path, h)
    fun patch(path: String, h: (Call) -> Any?) = add("PATCH", path, h)
}

/** One request: its query, JSON body, path arguments and signed-in user. */
internal class Call(val ex: HttpExchange, val state: StandInState, val args: List<String>) {
    val query: Map<String, String> = (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }

    /** The request body as sent (raw uploads). */
    val raw: ByteArray by lazy { ex.requestBody.readBytes() }

    val body: JSONObject by lazy {
        val text = raw.toString(Charsets.UTF_8)
        try { JSONObject(text.ifBlank { "{}" }) } catch (e: Exception) { throw Halt(400, "بدنه درخواست خوانده نشد") }
    }

    /** The `auth-token` cookie, or null. */
    val token: String? = ex.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }
        .map { it.trim() }.firstOrNull { it.startsWith("auth-token=") }?.substringAfter('=')?.takeIf { it.isNotBlank() }

    /** The signed-in user; 401 (logged out) when there is none. */
    fun user(): User = token?.let { state.sessions[it] }?.let { state.users[it] }
        ?: throw Halt(401, "نشست شما منقضی شده — دوباره وارد شوید")

    fun setCookie(value: String) = ex.responseHeaders.add("Set-Cookie", value)

    /** Waits up to [ms] for [ready], letting other requests run meanwhile; true when it came. For long polls. */
    fun await(ms: Long, ready: () -> Boolean): Boolean {
        val until = System.currentTimeMillis() + ms
        while (!ready()) {
            val left = until - System.currentTimeMillis()
            if (left <= 0) return false
            // Stopping the server interrupts the wait: answer with what there is.
            try { (state as java.lang.Object).wait(left) } catch (e: InterruptedException) { Thread.currentThread().interrupt(); return false }
        }
        return true
    }

    /** A request header, URL-decoded (the client encodes `x-file-name`), or null. */
    fun header(name: String): String? = ex.requestHeaders.getFirst(name)?.let { URLDecoder.decode(it, "UTF-8") }?.takeIf { it.isNotBlank() }
}

// ── JSON helpers ─────────────────────────────────────────────────────────────

/** An object from pairs; null becomes JSON null and lists become arrays. */
internal fun obj(vararg pairs: Pair<String, Any?>): JSONObject = JSONObject().apply { pairs.forEach { (k, v) -> put(k, wire(v)) } }

internal fun wire(v: Any?): Any = when (v) {
    null -> JSONObject.NULL
    is List<*> -> JSONArray().apply { v.forEach { put(wire(it)) } }
    is Double -> if (v.isFinite()) v else 0.0
    else -> v
}

/** `{success:true, data}`. */
internal fun ok(data: Any?): JSONObject = obj("success" to true, "data" to data)

/** A number field, or null when absent / JSON null / not a number. */
internal fun JSONObject.num(key: String): Double? =
    if (!has(key) || isNull(key)) null else optDouble(key, Double.NaN).takeIf { it.isFinite() }

/** A string field, or null when absent / JSON null / blank. */
internal fun JSONObject.text(key: String): String? =
    if (!has(key) || isNull(key)) null else optString(key).trim().takeIf { it.isNotEmpty() }
