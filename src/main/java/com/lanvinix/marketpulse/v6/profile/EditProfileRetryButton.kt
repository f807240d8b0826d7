package com.lanvinix.marketpulse.v6.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.lanvinix.marketpulse.v6.tr
import com.lanvinix.marketpulse.v6.settings.PillButton

/** Retry action shown in the loader row when loading the profile failed. */
@Composable
internal fun RowScope.EditProfileRetryButton(onRetry: () -> Unit) {
    // onRetry is passed straight through; the button itself holds no loading or error state.
    PillButton(tr("تلاش دوباره", "Retry"), onClick = onRetry)
}
