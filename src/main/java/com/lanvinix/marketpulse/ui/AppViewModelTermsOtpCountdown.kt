package com.lanvinix.marketpulse.ui

import kotlinx.coroutines.delay

/** Counts [termsOtpResendIn] down once a second until it reaches zero. */
internal suspend fun AppViewModel.countdownTermsOtpResend() {
    // A start at zero or below returns at once; 3 gives three one-second ticks.
    while (termsOtpResendIn > 0) {
        delay(1_000)
        termsOtpResendIn--
    }
}
