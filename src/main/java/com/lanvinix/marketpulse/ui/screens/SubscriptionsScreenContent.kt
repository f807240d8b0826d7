/*
 * Ends a LazyColumn with space the height of the navigation bar.
 */
package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Bottom inset inside the LazyColumn: nav bar spacer. */
@Composable
fun LazyItemScope.SubscriptionsScreenContent() {
    // A Spacer with no size of its own takes its size from the navigation-bar insets applied as
    // padding.
    Spacer(Modifier.navigationBarsPadding())
}
