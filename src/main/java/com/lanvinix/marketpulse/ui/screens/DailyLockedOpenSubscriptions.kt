/*
 * Routes a locked daily-video tap to the view model's openSubscriptions call.
 */
package com.lanvinix.marketpulse.ui.screens

import com.lanvinix.marketpulse.ui.AppViewModel

internal fun DailyLockedOpenSubscriptions(vm: AppViewModel) {
    vm.openSubscriptions()
}
