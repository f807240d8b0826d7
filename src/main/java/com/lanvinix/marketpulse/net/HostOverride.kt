package com.lanvinix.marketpulse.net

import java.net.URL

/**
 * Points the app at another origin for its own hosts.
 *
 * When [baseUrl] is set, e.g. "http://127.0.0.1:PORT", every request for the app's own hosts
 * goes there and the fixed-IP fallback is skipped ([DirectNetwork] then uses the default route
 * only). Plain HTTP is allowed. Read from the `marketpulse.baseUrl` system property at start;
 * tests and the start may set it directly.
 */
object HostOverride {
    @Volatile var baseUrl: String? = System.getProperty("marketpulse.baseUrl")

    // The hosts the app's requests, uploads, downloads and streams go to.
    private val OWN_HOSTS = setOf(
        "www.app.example", "app.example", "www.falcora.example", "www.tradehub.example",
        "www.marketpulse.example", "www.docvault.example", "www.chartapp.example",
        "www.media.example", "www.backend.example", "www.sampleapp.example",
        Endpoints.HOST, "edge-host.example",
    )

    /** [url] with its scheme, host and port replaced by [baseUrl] when that is set and the host
     *  is one of ours; any other URL as it is. */
    fun rewrite(url: String): String {
        val base = baseUrl?.trimEnd('/')?.takeIf { it.isNotBlank() } ?: return url
        val u = runCatching { URL(url) }.getOrNull() ?: return url
        if (u.host.lowercase() !in OWN_HOSTS) return url
        return base + u.file + (u.ref?.let { "#$it" } ?: "")
    }
}
