package com.lanvinix.marketpulse.net

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.SystemClock
import android.util.Log
import com.lanvinix.marketpulse.v6.net.NetStatus
import java.io.FileNotFoundException
import java.io.IOException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.NoRouteToHostException
import java.net.PortUnreachableException
import java.net.URL
import java.net.UnknownHostException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLSession

/**
 * Opens HTTP connections outside an active VPN where possible.
 *
 * Routes are tried in order: a remembered IP winner, the non-VPN network, the system default
 * network, then candidate IPs. IP routes are only used for our own HTTPS hosts.
 */
object DirectNetwork {

    /** Per-attempt connect timeout. */
    private const val DEFAULT_CONNECT_TIMEOUT_MS = 20_000

    /** Total budget before remaining fallbacks are skipped. */
    private const val DEFAULT_BUDGET_MS = 30_000

    /** Larger budget for downloads. */
    const val DOWNLOAD_BUDGET_MS = 90_000

    /** Budget for awaiting a usable non-VPN network handle. */
    private const val ACQUIRE_TIMEOUT_MS = 4_000L

    /** How long to skip looking for a non-VPN network after none was available. */
    private const val UNAVAILABLE_COOLDOWN_MS = 30_000L

    /** Connect timeout cap for IP routes. */
    private const val IP_CONNECT_TIMEOUT_MS = 7_000

    /** How long a winning IP route is remembered. */
    private const val DNS_REPROBE_MS = 300_000L

    /** Minimum gap between repeated failure-chain logs. */
    private const val FAILURE_LOG_GAP_MS = 60_000L

    /** Clears stored backend endpoints after repeated IP-fallback failures. */
    private const val IP_ROUND_FAILURES_TO_RESET = 5

    private const val TAG = "NetRoute"

    @Volatile
    private var callback: ConnectivityManager.NetworkCallback? = null

    @Volatile
    private var unavailableAt = 0L

    private var watching = false

    /** Last SNI verdict. */
    private val sniVerdict = AtomicReference<String?>(null)

    /** Sticky route winner. */
    private val winner = AtomicReference<Route?>(null)

    private val winnerAt = AtomicLong(0L)

    private val loggedRoute = AtomicReference<String?>(null)

    private val failureLogAt = AtomicLong(0L)

    private val ipRoundFailures = AtomicInteger(0)

    private val cached = AtomicReference<Network?>(null)

    /**
     * Runs [block] on the first route that works, escalating through the remaining routes on failure.
     *
     * @param retrySafe whether any network failure may be retried on the next route.
     */
    fun <T> perform(
        context: Context,
        url: String,
        retrySafe: Boolean,
        connectTimeoutMs: Int = DEFAULT_CONNECT_TIMEOUT_MS,
        budgetMs: Int = DEFAULT_BUDGET_MS,
        block: (Attempt) -> T,
    ): T {
        // With HostOverride set, the app's own hosts are reached at its base URL instead.
        val u = URL(HostOverride.rewrite(url))
        // For other hosts tsBegin is 0, which keeps NetStatus untouched, including the report in
        // Attempt.status.
        val tsBegin = if (Endpoints.isOurHost(URL(url).host)) NetStatus.begin() else 0L
        val routes        = routesFor(context, u)
        val deadline      = SystemClock.elapsedRealtime() + budgetMs
        val failures      = ArrayList<String>(4)
        val byIpTotal     = routes.count { it is Route.ByIp }
        var byIpChosen    = 0
        var last: IOException? = null

        for (route in routes) {
            // The budget is checked only after a failure, so the first route is always tried even
            // with a zero budget. A route that has already started is never cut short; the
            // deadline only stops later routes.
            if (last != null && (SystemClock.elapsedRealtime() >= deadline)) {
                failures.add("بودجهٔ ${budgetMs / 1_000} ثانیه‌ای تمام شد — پله‌های بعدی امتحان نشدند")
                break
            }
            if (route is Route.ByIp) byIpChosen++
            var conn: HttpURLConnection? = null
            var attempt: Attempt? = null
            try {
                conn = try {
                    openOn(context, route, u, connectTimeoutMs, retrySafe)
                } catch (e: IOException) {
                    throw e
                } catch (e: Exception) {
                    // Non-IO failures become ConnectException, which provesNoContact accepts, so
                    // they can still escalate on an IP route.
                    throw ConnectException("ساخت اتصال روی «${route.label}» ممکن نشد: ${e.javaClass.simpleName}")
                }
                val a = Attempt(conn)
                attempt = a
                a.netFrom = tsBegin
                val out = block(a)
                noteWin(context, route, failures)
                return out
            } catch (e: IOException) {
                val tried = attempt
                // Once the status line has been read, the server has handled the request, so
                // trying another route would not help and the error is rethrown as is.
                if (tried != null && tried.answered) throw e
                // HttpURLConnection throws FileNotFoundException for error responses such as 404,
                // which means the server did reply.
                if (e is FileNotFoundException) throw e
                // The request may already have reached the server; only escalate when that is safe.
                val contacted = tried != null && (tried.bodySent || tried.answered)
                if (contacted && !mayEscalate(e, route, retrySafe)) {
                    if (tsBegin > 0) NetStatus.failed(tsBegin)
                    throw e
                }
                last = e
                failures.add(describe(route, e))
            } finally {
                conn?.disconnect()
            }
        }
        // Every IP route was tried and failed while the device is online: after enough such
        // rounds the stored IP list is dropped.
        if (byIpTotal > 0 && byIpChosen == byIpTotal && hasInternet(context)) {
            val n = ipRoundFailures.incrementAndGet()
            // With a threshold of 5, the fifth full failed round in a row drops the stored list
            // and restarts the count.
            if (n >= IP_ROUND_FAILURES_TO_RESET) {
                ipRoundFailures.set(0)
                Endpoints.dropStored(context)
                Log.w(TAG, "فهرست IPهای ذخیره‌شده پاک شد — چند دورِ پیاپی هیچ‌کدام جواب ندادند")
            }
        }
        Log.w(TAG, "همهٔ پله‌های شبکه شکست خوردند برای ${u.host} | ${failures.joinToString(" ؛ ")}")
        if (tsBegin > 0) NetStatus.failed(tsBegin)
        throw last ?: UnknownHostException(u.host)
    }

    /**
     * Retry-safe requests may always escalate; others only on an IP route whose failure proves
     * the server was never reached.
     */
    private fun mayEscalate(e: IOException, route: Route, retrySafe: Boolean): Boolean {
        if (retrySafe) return true
        // A request that is not retry-safe moves past a route it reached only when that route is
        // an IP route and the error proves the request never got to the server.
        return route is Route.ByIp && provesNoContact(e)
    }

    /**
     * Each of these fails before any HTTP bytes are written, either at lookup, at connect or in
     * the TLS handshake.
     */
    private fun provesNoContact(e: IOException): Boolean =
        e is UnknownHostException ||
            e is ConnectException ||
            e is NoRouteToHostException ||
            e is PortUnreachableException ||
            e is SSLHandshakeException ||
            e is SSLPeerUnverifiedException

    /** Short description of one failed route for the logs. */
    private fun describe(route: Route, e: IOException): String {
        // The message is limited to one line of 160 characters so the joined failure log stays
        // compact.
        val msg = e.message?.replace('\n', ' ')?.trim()?.take(160)
        return if (msg.isNullOrBlank()) "${route.label} ← ${e.javaClass.simpleName}"
        else "${route.label} ← ${e.javaClass.simpleName}: $msg"
    }

    /** Whether any network has validated internet access; true when it cannot be told. */
    private fun hasInternet(context: Context): Boolean {
        val cm = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return true
        return try {
            cm.allNetworks.any { n ->
                cm.getNetworkCapabilities(n)
                    ?.let { it.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                        it.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) } == true
            }
        } catch (_: Throwable) {
            // When the state cannot be read it is treated as online, so a failed IP round still
            // counts.
            true
        }
    }

    /**
     * Route order: remembered IP winner, direct non-VPN network, system default, then candidate
     * IPs. IP routes are only added for our own HTTPS hosts.
     */
    private fun routesFor(context: Context, u: URL): List<Route> {
        // A HostOverride base is reached over the default network only, never by IP.
        if (HostOverride.baseUrl != null) return listOf(Route.Default)
        val https = u.protocol.equals("https", ignoreCase = true)
        val ourHost = https && Endpoints.isOurHost(u.host)
        val routes = ArrayList<Route>(4)
        // rememberedIp returns only ByIp winners, so a Direct or Default winner does not change
        // the order.
        if (ourHost) rememberedIp()?.let { routes.add(it) }
        if (Route.Direct !in routes) routes.add(Route.Direct)
        if (Route.Default !in routes) routes.add(Route.Default)
        if (ourHost) for (ip in Endpoints.candidates(context)) {
            val r = Route.ByIp(ip)
            // ByIp is a data class, so a candidate equal to the remembered winner is not added
            // twice.
            if (r !in routes) routes.add(r)
        }
        return routes
    }

    @Throws(IOException::class)
    private fun openOn(context: Context, route: Route, u: URL, connectTimeoutMs: Int, retrySafe: Boolean): HttpURLConnection =
        when (route) {
            is Route.Direct -> {
                val net = nonVpnNetwork(context)
                    ?: throw ConnectException("شبکهٔ بدون VPN در دسترس نیست")
                // Resolving here happens before an Attempt exists, so a DNS failure moves on to
                // the next route instead of counting as contact.
                if (!retrySafe) preResolve(u.host) { net.getAllByName(it) }
                (net.openConnection(u) as HttpURLConnection).apply {
                    connectTimeout = connectTimeoutMs
                }
            }
            is Route.Default -> {
                if (!retrySafe) preResolve(u.host) { InetAddress.getAllByName(it) }
                (u.openConnection() as HttpURLConnection).apply { connectTimeout = connectTimeoutMs }
            }
            is Route.ByIp -> openByIp(context, u, route.ip, minOf(connectTimeoutMs, IP_CONNECT_TIMEOUT_MS))
        }

    /**
     * Resolves the host up front so a DNS failure surfaces as [UnknownHostException] before
     * anything is sent.
     */
    private fun preResolve(host: String, resolve: (String) -> Array<InetAddress>) {
        val resolved = try {
            resolve(host)
        } catch (e: IOException) {
            throw e
        } catch (e: Exception) {
            throw UnknownHostException("$host: ${e.javaClass.simpleName}")
        }
        if (resolved.isEmpty()) throw UnknownHostException(host)
    }

    /**
     * Connects to a literal IP while sending the real host in the Host header and as SNI.
     * Connections without TLS are refused.
     */
    @Throws(IOException::class)
    private fun openByIp(context: Context, u: URL, ip: String, connectTimeoutMs: Int): HttpURLConnection {
        val host = u.host
        // Protocol, port and path with query are kept, and only the host is swapped for the IP.
        val raw = URL(u.protocol, ip, u.port, u.file)
        val net = nonVpnNetwork(context)
        // If no non-VPN network exists, the IP route goes over the default network.
        val conn = (if (net != null) net.openConnection(raw) else raw.openConnection()) as HttpURLConnection
        conn.connectTimeout = connectTimeoutMs
        // The URL now holds the IP, so the real host has to be set in the header.
        conn.setRequestProperty("Host", host)
        // Without TLS there would be no certificate check against the real host.
        if (conn !is HttpsURLConnection) {
            conn.disconnect()
            throw ConnectException("اتصال IP بدون TLS رد شد")
        }
        conn.sslSocketFactory = SniSocketFactory.forHost(host)
        val base = HttpsURLConnection.getDefaultHostnameVerifier()
        // Names other than the IP get default verification. The IP name is verified against the
        // real host instead.
        conn.hostnameVerifier = HostnameVerifier { name, session ->
            if (name != ip) return@HostnameVerifier base.verify(name, session)
            // The connection was made to the IP; check the certificate against the real host.
            val ok = base.verify(host, session)
            reportSni(ip, host, session, ok)
            ok
        }
        return conn
    }

    /** Logs, whenever the verdict changes, whether SNI carried the real host on an IP route. */
    private fun reportSni(ip: String, host: String, session: SSLSession, ok: Boolean) {
        val peer = try { session.peerHost } catch (_: Throwable) { null }
        val verdict = when {
            peer != null && peer.equals(host, ignoreCase = true) && ok ->
                "پلهٔ IP $ip — SNI اعمال شد ($peer) و گواهی معتبر است"
            peer != null && peer.equals(host, ignoreCase = true) && !ok ->
                "پلهٔ IP $ip — SNI اعمال شد ($peer) ولی گواهی با این نام نمی‌خواند ⇒ این یک مشکلِ واقعیِ گواهی است، نه مشکلِ SNI"
            else ->
                "پلهٔ IP $ip — SNI اعمال نشد (نامِ مذاکره‌شده: ${peer ?: "نامشخص"}) ⇒ پلتفرم نامِ میزبان را بازنویسی کرده و آروان گواهیِ پیش‌فرض داده؛ این ایرادِ گواهی نیست و با HostnameVerifierِ بازگذارنده «حل» نمی‌شود"
        }
        // Only a changed verdict is logged. The verdict includes the IP, so moving to a different
        // IP logs again.
        val prev = sniVerdict.getAndSet(verdict)
        if (prev != verdict) {
            if (peer != null && peer.equals(host, ignoreCase = true) && ok) Log.i(TAG, verdict)
            else Log.w(TAG, verdict)
        }
    }

    /** IP برندهٔ قبلی براي آزمون مجدد. پنج دقیقه، عمر محدودی دارد. */
    private fun rememberedIp(): Route.ByIp? {
        val r = winner.get() as? Route.ByIp ?: return null
        // After 300000 ms (five minutes) the winner is dropped. compareAndSet keeps a newer winner
        // set at the same time from being cleared.
        return if (SystemClock.elapsedRealtime() - winnerAt.get() <= DNS_REPROBE_MS) r
        else {
            winner.compareAndSet(r, null)
            null
        }
    }

    private fun noteWin(context: Context, route: Route, failures: List<String>) {
        // The timestamp moves only when the winner changes, so an IP that keeps winning still
        // expires five minutes after it first won and is then probed again.
        if (winner.getAndSet(route) != route) winnerAt.set(SystemClock.elapsedRealtime())
        // Any success, on any route, resets the count of failed IP rounds.
        ipRoundFailures.set(0)
        if (route is Route.ByIp) Endpoints.rememberGood(context, route.ip)
        val label = route.label
        if (loggedRoute.getAndSet(label) != label) {
            if (failures.isEmpty()) {
                Log.i(TAG, "مسیر شبکه: $label")
            } else {
                Log.w(TAG, "مسیر شبکه عوض شد ← $label | علت: ${failures.joinToString(" ؛ ")}")
            }
        } else if (failures.isNotEmpty()) {
            val now = SystemClock.elapsedRealtime()
            val last = failureLogAt.get()
            // Repeated failures before the same winner are logged at most once per 60 s.
            // compareAndSet makes sure only one thread logs them.
            if (now - last > FAILURE_LOG_GAP_MS && failureLogAt.compareAndSet(last, now)) {
                Log.w(TAG, "پله‌های قبل از «$label» هنوز شکست می‌خورند | ${failures.joinToString(" ؛ ")}")
            }
        }
    }

    /** Call from connectivity changes or a network switch. */
    fun onConnectivityChanged() {
        // The requestOnce callback is not cleared here, so a non-VPN network is not requested
        // again. Later calls rely on that callback and on the scan of existing networks.
        cached.set(null)
        unavailableAt = 0
        winner.set(null); winnerAt.set(0); loggedRoute.set(null)
    }
    /** Reusable non-VPN handle; whether any network can bypass a VPN is only known after looking. */
    private fun nonVpnNetwork(context: Context): Network? {
        val app = context.applicationContext
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return null
        watchConnectivity(cm)
        // The cached handle is rechecked on every call because a network can lose INTERNET or
        // NOT_VPN.
        cached.get()?.let { n ->
            if (isUsable(cm, n)) return n else cached.set(null)
        }
        // For 30 s after none was found, this returns null at once, so the Direct route fails
        // quickly with ConnectException.
        if (unavailableAt > 0 && SystemClock.elapsedRealtime() - unavailableAt < UNAVAILABLE_COOLDOWN_MS) return null
        // First reuse a usable network that already exists; only then request one from the system.
        try {
            cm.allNetworks.firstOrNull { isUsable(cm, it) }?.let { n ->
                cached.set(n)
                return n
            }
        } catch (_: Throwable) {
        }
        return requestOnce(cm)
    }
    private fun isUsable(cm: ConnectivityManager, n: Network): Boolean {
        val c = try { cm.getNetworkCapabilities(n) } catch (_: Throwable) { null } ?: return false
        return c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            && c.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
    }
    /**
     * Synchronized so that only one default-network callback is registered. watching is set only
     * after registration succeeds, so a failed registration is retried on the next call.
     */
    @Synchronized private fun watchConnectivity(cm: ConnectivityManager) {
        if (watching) return
        try {
            cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) { onConnectivityChanged() }
                override fun onLost(network: Network) { onConnectivityChanged() }
            })
            watching = true
        } catch (_: Throwable) {
        }
    }
    private fun requestOnce(cm: ConnectivityManager): Network? {
        // Once a request is registered it stays registered, and later calls just read cached
        // without waiting.
        if (callback != null) {
            return cached.get()
        }
        val latch = CountDownLatch(1)
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                cached.set(network)
                unavailableAt = 0
                latch.countDown()
            }
            override fun onLost(network: Network) {
                if (cached.get() == network) cached.set(null)
            }
            override fun onUnavailable() {
                unavailableAt = SystemClock.elapsedRealtime()
                latch.countDown()
            }
        }
        return try {
            // The callback is stored before waiting so that later calls do not register a second
            // request.
            synchronized(this) {
                if (callback != null) return cached.get()
                cm.requestNetwork(request, cb)
                callback = cb
            }
            // Only the first caller waits, for up to 4 s. On timeout cached may still be null, and
            // the cooldown is not started.
            latch.await(ACQUIRE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            cached.get()
        } catch (e: Exception) {
            Log.w(TAG, "گرفتن شبکه بدون VPN ممکن نشد", e)
            // A failed request starts the 30 s cooldown.
            unavailableAt = SystemClock.elapsedRealtime()
            null
        }
    }

    /** Whether a usable non-VPN network is currently available. */
    fun isBypassing(context: Context): Boolean = nonVpnNetwork(context) != null

    /**
     * Whether the active network appears to be a VPN, judged by its missing NOT_VPN capability.
     */
    fun isVpnActive(context: Context): Boolean {
        val cm = context.applicationContext
            .getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        return try {
            val active = cm.activeNetwork ?: return false
            val caps = cm.getNetworkCapabilities(active) ?: return false
            // The active network counts as a VPN when it lacks NOT_VPN. When there is no active
            // network or no capabilities, the result is false.
            !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
        } catch (_: Throwable) { false }
    }

    /**
     * One connection handed to the caller's block; tracks whether a body was sent and whether
     * the server answered.
     */
    class Attempt(val conn: HttpURLConnection) {
        internal var answered = false
            private set

        internal var bodySent = false
            private set

        internal var netFrom = 0L

        /**
         * Callers call this before writing a body, so that a later failure stops escalation for
         * requests that are not retry-safe.
         */
        fun markBodySent() {
            bodySent = true
        }

        @Throws(IOException::class)
        fun status(): Int {
            val code = conn.responseCode
            // This is set only after responseCode returns. If reading it throws, answered stays
            // false.
            answered = true
            if (netFrom > 0) NetStatus.answered(code, conn.contentType, netFrom)
            return code
        }
    }

    /** Ways to reach a host. */
    private sealed class Route {
        abstract val label: String

        /** Through the non-VPN network. */
        object Direct : Route() { override val label = "مستقیم (بدون VPN)" }

        /** Through the system default network. */
        object Default : Route() { override val label = "پیش‌فرض سیستم" }

        /** Straight to a known IP of our host. */
        data class ByIp(val ip: String) : Route() { override val label = "IP مستقیم $ip" }
    }
}
