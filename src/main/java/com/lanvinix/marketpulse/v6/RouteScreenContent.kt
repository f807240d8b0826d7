/*
 * A composable that simply renders the given route through RouteScreen.
 */
package com.lanvinix.marketpulse.v6

import androidx.compose.runtime.Composable
import com.lanvinix.marketpulse.ui.AppViewModel

@Composable
internal fun RouteScreenContent(vm: AppViewModel, r: Route) { RouteScreen(vm, r) }
