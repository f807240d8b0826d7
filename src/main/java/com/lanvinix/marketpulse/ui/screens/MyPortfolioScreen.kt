package com.lanvinix.marketpulse.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.components.Chrome
import com.lanvinix.marketpulse.ui.components.Icon
import com.lanvinix.marketpulse.ui.components.Ic
import com.lanvinix.marketpulse.ui.components.tap
import com.lanvinix.marketpulse.ui.theme.LocalAccent
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.vz

private val ADD_FAB_BOTTOM = 92.dp
private val ADD_FAB_HEIGHT = 48.dp

@Composable
fun MyPortfolioScreen(vm: AppViewModel) {
    val accent = LocalAccent.current
    val loggedIn = vm.loggedIn
    LaunchedEffect(loggedIn) {
        vm.loadMyHoldings()
    }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on loggedIn so logging in starts polling without leaving the screen.
    LaunchedEffect(lifecycle, loggedIn) {
        if (!vm.loggedIn) return@LaunchedEffect
        // Polling runs only while the screen is at least STARTED. The loop is cancelled in the
        // background and restarted on return, fetching immediately each time.
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            // Checked on every pass, so logging out ends the loop at the next wake-up.
            while (vm.loggedIn) {
                vm.fetchMyHoldings()
                kotlinx.coroutines.delay(30_000L)
            }
        }
    }
    val sum = vm.myHoldingsSummary
    val list = vm.myHoldings
    val listState = rememberLazyListState()
    val density = LocalDensity.current
    // True while the summary row reaches into the area kept for the add button above the navigation bar.
    val summaryInsetPx = WindowInsets.navigationBars.getBottom(density) +
        with(density) { (ADD_FAB_BOTTOM + ADD_FAB_HEIGHT).roundToPx() }
    // Keyed on the inset so a change in navigation-bar height rebuilds the check. derivedStateOf
    // recomposes readers only when the boolean flips, not on every scroll frame.
    val summaryOverlapsFab = remember(listState, summaryInsetPx) {
        derivedStateOf {
            val summary = listState.layoutInfo.visibleItemsInfo
                .firstOrNull { it.key == "my-summary" }
                ?: return@derivedStateOf false
            val bottom = summary.offset + summary.size
            // Both values are in viewport pixels. At density 3 with a 126px navigation bar, the
            // inset is 126 + (92 + 48) × 3 = 546px. In a 2000px viewport the button hides once the
            // summary's bottom passes 1454px.
            bottom > listState.layoutInfo.viewportEndOffset - summaryInsetPx
        }
    }
    Box(Modifier.fillMaxSize()) {
        LazyColumn(
            Modifier.fillMaxSize().imePadding(), listState,
            contentPadding = PaddingValues(start = 14.dp, top = 14.dp, end = 14.dp,
                bottom = Chrome.navClear + 70.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            portfolioLazyContent(vm, list, accent, sum, summaryOverlapsFab, this)
        }
        // Hidden while it would cover the summary row.
        AnimatedVisibility(
            visible = !summaryOverlapsFab.value,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(bottom = ADD_FAB_BOTTOM),
            enter = fadeIn(tween(160)),
            exit = fadeOut(tween(120)),
        ) {
            Row(
                Modifier
                    .height(ADD_FAB_HEIGHT)
                    .clip(RoundedCornerShape(99.dp))
                    .background(accent).tap { vm.openMyHoldingEditor(null) }
                    .padding(horizontal = 20.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Ic.add, size = 18.dp, tint = Pal.ink)
                T("افزودن سهم",
                    vz(13.0, FontWeight.ExtraBold, null, Pal.ink))
            }
        }
    }
}
