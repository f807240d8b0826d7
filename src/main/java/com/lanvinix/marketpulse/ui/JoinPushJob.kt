package com.lanvinix.marketpulse.ui

// Waits for a running push-token job, if any.
internal suspend fun AppViewModel.joinPushJob(): Unit? {
    // Returns null, not Unit, when no push job exists.
    val job = pushJob ?: return null
    return job.join()
}
