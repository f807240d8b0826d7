package com.lanvinix.marketpulse.v6

import android.os.Build
import android.view.View
import android.view.Window
import android.view.WindowInsetsController
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.areNavigationBarsVisible
import androidx.compose.foundation.layout.areStatusBarsVisible
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.navigationBarsIgnoringVisibility
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.statusBarsIgnoringVisibility
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.tappableElementIgnoringVisibility
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat
import com.lanvinix.marketpulse.ui.theme.Pal
import kotlinx.coroutines.delay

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
            c.hide(android.view.WindowInsets.Type.navigationBars())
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

// Top inset that ignores status-bar visibility: status bars united with the display cutout,
// restricted to the top side.
@OptIn(ExperimentalLayoutApi::class)
val WindowInsets.Companion.safeTop: WindowInsets
    @Composable get() {
        val status = WindowInsets.statusBarsIgnoringVisibility
        val cutout = WindowInsets.displayCutout
        return remember(status, cutout) {
            // Top-only, so side or bottom cutouts do not add padding.
            status.union(cutout).only(WindowInsetsSides.Top)
        }
    }

// Pads the top by [safeTop].
fun Modifier.safeTopPadding(): Modifier = composed {
    windowInsetsPadding(WindowInsets.safeTop)
}

@Composable
fun safeTopInset(): Dp {
    val density = LocalDensity.current
    return with(density) { WindowInsets.safeTop.getTop(density).toDp() }
}

// Requests a status-icon style while composed and active. Unless [ignoreNav] is set, the request
// is only made on the current top route (or on the root when no route key is provided).
@Composable
fun StatusBarOver(dark: Boolean, visible: Boolean = true, ignoreNav: Boolean = false) {
    val route = LocalRouteKey.current
    val nav = NavBus.nav
    // The run block is reached only when nav is non-null; a composable without a route key counts
    // as active only on the empty-stack root.
    val onActiveRoute = ignoreNav || nav == null || run {
        if (route == null) nav.stack.isEmpty() else nav.top?.key == route
    }
    val active = visible && onActiveRoute
    // The requests are resolved centrally in StatusIconsApplier.
    DisposableEffect(active, dark, ignoreNav) {
        // Inactive requests register nothing, but the effect still needs an empty dispose result.
        if (!active) {
            onDispose { }
        } else {
            val request = StatusIcons.Request(dark, ignoreNav)
            StatusIcons.requests += request
            // Removing on dispose keeps the shared request list in step when the keys change or
            // the composable leaves.
            onDispose { StatusIcons.requests -= request }
        }
    }
}

// Applies the status-bar icon appearance to the hosting Activity window.
@Composable
fun StatusIconsApplier() {
    val view = LocalView.current
    // Previews have no hosting window to style.
    if (view.isInEditMode) return
    // An active explicit request wins; otherwise follow the header background's luminance.
    val targetDark = StatusIcons.darkBackground()
        ?: (Pal.headerBg.luminance() < 0.5f)
    SideEffect {
        // Walk the context wrappers to the hosting Activity.
        val window = view.context.findActivity()?.window ?: return@SideEffect
        val controller = WindowCompat.getInsetsController(window, view)
        // Light status-bar appearance means dark icons, hence the negation.
        controller.isAppearanceLightStatusBars = !targetDark
    }
}

/**
 * Returns null when the wrapper chain ends without an Activity.
 */
private tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}

// Applies the system-bar styling to the dialog window hosting this composable, or to the view
// itself when there is no dialog window. [dark], when given, sets the status-icon contrast.
@Composable
fun DialogBars(dark: Boolean? = null) {
    val view = LocalView.current
    DisposableEffect(view, dark) {
        val window = (view.parent as? DialogWindowProvider)?.window
        if (window != null) {
            SystemBars.applyToDialog(window)
            dark?.let {
                // Status icons via the decor view's insets controller.
                WindowCompat.getInsetsController(window, window.decorView)
                    .isAppearanceLightStatusBars = !it
            }
        } else {
            SystemBars.applyToView(view)
        }
        // Nothing is undone on dispose; the applied styling stays on the window.
        onDispose { }
    }
}

// Keeps the system bars in line with the app: tracks whether gesture navigation is in use and
// re-applies the app default after the bars change visibility.
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SystemBarsKeeper() {
    val navVisible = WindowInsets.areNavigationBarsVisible
    val statusVisible = WindowInsets.areStatusBarsVisible
    val imeVisible = WindowInsets.isImeVisible

    val view = LocalView.current
    // Resolved once per view; null when no Activity wraps the context, which the SystemBars calls
    // receive as is.
    val window = remember(view) {
        generateSequence(view.context) { (it as? ContextWrapper)?.baseContext }
            .filterIsInstance<Activity>().firstOrNull()?.window
    }
    val navDensity = LocalDensity.current
    val navBarInsets = WindowInsets.navigationBarsIgnoringVisibility
    val tapInsets = WindowInsets.tappableElementIgnoringVisibility
    // Fixed direction is enough because left and right are summed, giving the same total either
    // way.
    val layoutDir = LayoutDirection.Ltr
    val navInset = navBarInsets.getBottom(navDensity) +
            navBarInsets.getLeft(navDensity, layoutDir) +
            navBarInsets.getRight(navDensity, layoutDir)
    val tapInset = tapInsets.getBottom(navDensity) +
            tapInsets.getLeft(navDensity, layoutDir) +
            tapInsets.getRight(navDensity, layoutDir)
    LaunchedEffect(navInset, tapInset) {
        // No navigation-bar insets reported: leave the flag as it is.
        if (navInset <= 0) return@LaunchedEffect
        // Navigation bars without tappable insets are treated as gesture navigation.
        val gestureNow = tapInset == 0
        // Only an actual change of mode re-applies, so repeated inset updates with the same
        // outcome do nothing.
        if (SystemBars.gestureNav != gestureNow) {
            SystemBars.gestureNav = gestureNow
            SystemBars.reapply(window)
        }
    }
    LaunchedEffect(navVisible, statusVisible, imeVisible) {
        // Nothing to restore while only the navigation bar is hidden, or while the keyboard is shown.
        if (!navVisible && statusVisible) return@LaunchedEffect
        if (imeVisible) return@LaunchedEffect
        // Waits before restoring; a key change restarts this effect and cancels the wait, so bars
        // that change again within 400 ms never trigger a restore for the stale state.
        delay(400)
        // Checked after the delay so a video that went fullscreen meanwhile keeps its bars.
        if (SystemBars.fullscreenVideo) return@LaunchedEffect
        // Visible status bar with navigation not meant to be hidden means the bars already match
        // the default.
        if (statusVisible && !SystemBars.hideNavigation) return@LaunchedEffect
        SystemBars.applyAppDefault(window)
    }
}
