package com.lanvinix.marketpulse.v6

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T

/**
 * Declares a bottom menu: registers it (stable identity) for the duration
 * of this composition and updates its content every composition via
 * SideEffect. No rendering happens here — MenuLayer paints the active
 * declaration.
 */
@Composable
internal fun BottomMenu(title: String, items: List<Pair<String, () -> Unit>>, onClose: () -> Unit) {
    // remember keeps one spec instance for as long as this call stays in the composition, so the
    // DisposableEffect keyed on it registers exactly once.
    val spec = remember { MenuSpec(title, items, onClose) }
    // Copies the latest arguments into the registered spec after each composition, so MenuLayer
    // sees current title, items and callbacks without re-registering.
    SideEffect {
        spec.title = title
        spec.items = items
        spec.onClose = onClose
    }
    // Entering adds to the top of the stack and leaving removes it, so a menu declared later
    // covers earlier ones.
    DisposableEffect(spec) {
        MenuHost.stack.add(spec)
        onDispose { MenuHost.stack.remove(spec) }
    }
}

/** Renders the topmost active menu as a bottom sheet over a scrim. */
@Composable
internal fun MenuLayer() {
    // With an empty stack nothing is drawn and no BackHandler is installed.
    val spec = MenuHost.stack.lastOrNull() ?: return
    // Platform back and taps on the scrim close the top menu.
    BackHandler { spec.onClose() }
    Box(Modifier.fillMaxSize().background(Color(0x66000000)).press(onClick = { spec.onClose() }), contentAlignment = Alignment.TopStart) {
        // The sheet consumes taps so they don't reach the scrim behind it.
        Column(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth().clip(RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp)).background(Pal.sheet).press(onClick = {}).navigationBarsPadding().padding(vertical = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Box(Modifier.align(Alignment.CenterHorizontally).size(38.dp, 4.dp).clip(RoundedCornerShape(2.dp)).background(Pal.grip))
            T(spec.title, tg(15f, FontWeight.Bold, TgC.text2), Modifier.padding(horizontal = 20.dp, vertical = 12.dp))
            for ((label, action) in spec.items) {
                T(
                    label,
                    tg(16.5f),
                    Modifier.fillMaxWidth().press(onClick = { spec.onClose(); action() }).padding(horizontal = 20.dp, vertical = 14.dp),
                )
            }
        }
    }
}
