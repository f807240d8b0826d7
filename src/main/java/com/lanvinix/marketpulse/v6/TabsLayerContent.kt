/*
 * A composable that simply renders the tab layer through TabsLayer.
 */
package com.lanvinix.marketpulse.v6

import androidx.compose.runtime.Composable
import com.lanvinix.marketpulse.ui.AppViewModel

@Composable
internal fun TabsLayerContent(vm: AppViewModel) { TabsLayer(vm) }
