/*
 * Requests the Settings screen by setting both V6Ui flags first and only then calling
 * vm.goTab(Tab.Profile).
 */
@file:JvmName("V6UiKt")

package com.lanvinix.marketpulse.v6

import com.lanvinix.marketpulse.data.Tab
import com.lanvinix.marketpulse.ui.AppViewModel

/** Open Settings tab (optionally to a sub-route). */
fun goSettings(vm: AppViewModel, page: String? = null) {
    V6Ui.wantSettings = true
    // A null page resets pendingRoute, dropping any route left over from an earlier call.
    V6Ui.pendingRoute = if (page != null) Route.Settings(page) else null
    vm.goTab(Tab.Profile)
}
