/*
 * Turns each (all, free, plans) triple into one flat selection list and writes it into the shared
 * snapshot list only when it differs from the current contents.
 */
package com.lanvinix.marketpulse.v6.stories

import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.flow.FlowCollector

internal class AudienceSelectionSync(
    private val selected: SnapshotStateList<String>,
) : FlowCollector<Triple<Boolean, Boolean, List<String>>> {
    override suspend fun emit(value: Triple<Boolean, Boolean, List<String>>) {
        val all = value.first
        val free = value.second
        val plans = value.third
        // With "all" on, free and plans are ignored: (true, true, [x]) gives ["all"], while
        // (false, true, [x]) gives ["free", "x"].
        val target = buildList {
            if (all) add("all")
            else {
                if (free) add("free")
                addAll(plans)
            }
        }
        if (target != selected.toList()) {
            selected.clear()
            selected.addAll(target)
        }
    }
}
