package com.lanvinix.marketpulse.v6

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
