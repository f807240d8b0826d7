package com.lanvinix.marketpulse.v6

import android.os.Build
import android.view.View
import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsetsController
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/**
 * ONE central place for the system bars (status bar + bottom system-navigation bar), so every
 * surface behaves the same. Two modes:
 *
 * - App default (non-fullscreen): the STATUS bar stays VISIBLE; the BOTTOM system-navigation bar
 *   is hidden when [hideNavigation] is on, but STAYS SHOWN on all-gesture navigation — there it's
 *   only a swipe strip. Transient-by-swipe on the behavior axis.
 * - Fullscreen video: BOTH status bar and bottom bar are hidden, swipe reveals them transiently.
 *
 * Dialogs get the nav-bar hide through [applyToDialog] (their own window) or [applyToView].
 */
object SystemBars {

    private const val HIDE_GESTURE_HANDLE = false

    /**
     * Hide the bottom system-navigation bar for the app's NON-fullscreen screens (and flat
     * dialogs). Ignored on all-gesture navigation, where the bar stays shown.
     */
    @Volatile var hideNavigation = true

    /**
     * Whether the phone uses all-gesture navigation. When set, [gestureNavigation] returns it
     * directly; null = probe the view's insets on every call.
     */
    @Volatile
    internal var gestureNav: Boolean? = null

    /**
     * Only the two apply functions write this, so reapply restores whichever of them ran last with
     * a non-null window.
     */
    @Volatile
    var fullscreenVideo = false
        private set

    /** The bottom bar is a tappable nav bar only when we hide it AND this isn't swipe gestures. */
    private fun hideNavFor(view: View) = hideNavigation && !gestureNavigation(view)

    /**
     * App-wide default. Status bar shown; navigation bar hidden per [hideNavigation], but left
     * SHOWN (as the swipe strip) on all-gesture navigation.
     */
    fun applyAppDefault(window: Window?) {
        if (window == null) return
        // Set only after the null check: a null window leaves the current mode unchanged.
        fullscreenVideo = false
        val c = WindowInsetsControllerCompat(window, window.decorView)
        // The behavior is set before hiding, so hidden bars come back only transiently on a swipe.
        c.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        c.show(WindowInsetsCompat.Type.statusBars())
        // Detection probes the decor view's insets. Before the view is attached there are no root
        // insets, so the config resource decides.
        if (hideNavFor(window.decorView)) c.hide(WindowInsetsCompat.Type.navigationBars())
        else c.show(WindowInsetsCompat.Type.navigationBars())
    }

    /** Fullscreen video (landscape). Both bars hidden; swipe reveals them transiently. */
    fun applyFullscreenVideo(window: Window?) {
        if (window == null) return
        fullscreenVideo = true
        val c = WindowInsetsControllerCompat(window, window.decorView)
        c.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        c.hide(WindowInsetsCompat.Type.systemBars())
    }

    /** Re-apply whichever mode is current — call when something else may have disturbed the bars. */
    fun reapply(window: Window?) {
        // With a null window both branches return early and nothing changes.
        if (fullscreenVideo) applyFullscreenVideo(window) else applyAppDefault(window)
    }

    /**
     * For FLAT dialogs: hide the nav bar on the dialog's OWN window.
     * Skipped on gesture nav, where the bottom bar is a swipe strip we deliberately keep.
     */
    fun applyToDialog(window: Window?) {
        // Unlike applyAppDefault, this never shows the bar. When hiding is off or navigation is by
        // gesture, the dialog window is left as it is.
        if (window == null || !hideNavFor(window.decorView)) return
        val c = WindowInsetsControllerCompat(window, window.decorView)
        c.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        c.hide(WindowInsetsCompat.Type.navigationBars())
    }

    /**
     * For dialogs whose window can't be reached: hide the navigation bar through the given view.
     * Skipped on gesture nav (the bar is the user's swipe strip there).
     */
    fun applyToView(view: View?) {
        if (view == null || !hideNavFor(view)) return
        // From R, the platform controller is used directly. Below R, the legacy visibility flags
        // do the same job, and immersive-sticky gives the swipe-to-reveal behavior.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // A view with no controller (for example, not yet attached) is left untouched.
            val c = view.windowInsetsController ?: return
            c.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            c.hide(WindowInsets.Type.navigationBars())
        } else {
            @Suppress("DEPRECATION")
            run {
                // OR-ing keeps any flags already set on the root view.
                view.rootView.systemUiVisibility = view.rootView.systemUiVisibility or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            }
        }
    }

    /**
     * Whether the device uses all-gesture navigation (the bottom strip is swipe-only) rather than
     * 3-button / hardware-key navigation (the bottom strip is a real, tappable bar). Uses
     * [gestureNav] when set; otherwise the root insets, then the config-resource fallback
     * (mode 2 is gesture navigation).
     */
    fun gestureNavigation(view: View): Boolean {
        // A set override skips all probing.
        gestureNav?.let { return it }
        val rootInsets = ViewCompat.getRootWindowInsets(view)
        if (rootInsets != null) {
            // Any exception from the inset query counts as "unknown" and falls through to the
            // config lookup.
            val nav = runCatching { rootInsets.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.navigationBars()) }.getOrNull()
            val tap = runCatching { rootInsets.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.tappableElement()) }.getOrNull()
            // Gesture/edge-swipe navigation keeps a nav-bar inset but no TAPPABLE inset;
            // a 3-button bar has both.
            if (nav != null && tap != null && (nav.bottom > 0 || nav.left > 0 || nav.right > 0)) {
                // Top insets are ignored. Only the bottom and the sides count, because the
                // navigation bar can sit at either side in landscape.
                return (tap.bottom == 0 && tap.left == 0 && tap.right == 0)
            }
        }
        // Framework config fallback: mode 2 = all-gesture navigation.
        val res = view.context.resources
        // getIdentifier returns 0 when the resource doesn't exist, so that lookup is skipped.
        val modeId = res.getIdentifier("config_navBarInteractionMode", "integer", "android")
        if (modeId != 0) {
            // A failed read counts as mode 0, meaning not gesture navigation.
            val mode = runCatching { res.getInteger(modeId) }.getOrDefault(0)
            if (mode == 2) return true
        }
        // With no evidence, the bar is treated as tappable, so hideNavigation can hide it.
        return false
    }
}
