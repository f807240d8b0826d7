/*
 * Closed set of check states; only Ready carries a value, an UpdateInfo, while the others are
 * singletons.
 */
package com.lanvinix.marketpulse.v6.settings

import com.lanvinix.marketpulse.net.UpdateInfo

internal sealed class UpdCheck {
    data object Idle : UpdCheck()
    data object Checking : UpdCheck()
    data object Latest : UpdCheck()
    data object Failed : UpdCheck()
    class Ready(val info: UpdateInfo) : UpdCheck()
}
