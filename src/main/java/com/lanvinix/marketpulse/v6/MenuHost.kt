package com.lanvinix.marketpulse.v6

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Stack of active bottom menus. Each BottomMenu registers its spec here while
 * it is in the composition; MenuLayer shows the last one.
 */
object MenuHost { val stack: SnapshotStateList<MenuSpec> = mutableStateListOf<MenuSpec>() }
