/*
 * Forwards route pushes to one shared NavState; while nav is null, push does nothing.
 */
package com.lanvinix.marketpulse.v6

// ────────── Global navigation bus ──────────
object NavBus {
    var nav: NavState? = null
    fun push(r: Route) { nav?.push(r) }
}
