package com.lanvinix.marketpulse.v6.secure

import android.view.Window
import android.view.WindowManager
import java.util.WeakHashMap

/** Reference-counted FLAG_SECURE for a [Window]: the flag is set on the first acquire
 * and cleared only once every holder has released. */
internal object SecureWindow {
    /**
     * Weak keys drop a window's count once the window itself is collected.
     */
    private val holds = WeakHashMap<Window, Int>()
    fun acquire(window: Window) {
        val n = (holds[window] ?: 0) + 1; holds[window] = n
        if (n == 1) window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }
    fun release(window: Window) {
        val n = (holds[window] ?: 0) - 1
        // A release without a matching acquire still clears the flag and stores no count.
        if (n > 0) { holds[window] = n } else { holds.remove(window); window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE) }
    }
}
