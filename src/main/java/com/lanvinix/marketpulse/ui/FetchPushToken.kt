/*
 * Suspends until Push.token returns, passing its result straight through.
 */
package com.lanvinix.marketpulse.ui

import com.lanvinix.marketpulse.notify.Push

internal suspend fun fetchPushToken() = Push.token()
