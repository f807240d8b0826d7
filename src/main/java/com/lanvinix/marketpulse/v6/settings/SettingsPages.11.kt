package com.lanvinix.marketpulse.v6.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.screens.ProfileScreen
import com.lanvinix.marketpulse.v6.TgC
import com.lanvinix.marketpulse.v6.TopBar
import com.lanvinix.marketpulse.v6.LocalNav
import com.lanvinix.marketpulse.v6.tr

// Shows the older profile-based settings screen under the new top bar, laid out right-to-left.
@Composable
private fun LegacyPage(vm: AppViewModel) {
    val nav = LocalNav.current
    // The back animation runs in this page's composition scope and is cancelled if the page leaves
    // composition.
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxSize().background(TgC.groupBg)) {
        TopBar(tr("تنظیمات نسخه 5", "Version 5 settings"), { nav.popAnimated(scope) }, tr("همه تنظیمات به شکل قبلی", "Every setting in the previous layout"))
        // weight comes from the Column scope, so the screen takes only the height left under the
        // top bar rather than pushing past it.
        val fill = Modifier.weight(1f).fillMaxWidth()
        // Right-to-left is forced for the profile screen alone, whatever the device locale; the
        // top bar keeps the surrounding direction.
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
            ProfileScreen(vm, fill)
        }
    }
}
