package com.lanvinix.marketpulse.v6.server

import kotlinx.coroutines.flow.first

// Suspends until the wake counter holds a value other than [at].
internal suspend fun firstWakeNotAt(at: Int): Int = ChannelOutbox.wake.first { differsFrom(it, at) }
