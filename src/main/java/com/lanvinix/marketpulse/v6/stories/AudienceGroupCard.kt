package com.lanvinix.marketpulse.v6.stories

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.lanvinix.marketpulse.v6.SettingRow
import com.lanvinix.marketpulse.v6.TgSwitch
import com.lanvinix.marketpulse.v6.server.AccessRows
import com.lanvinix.marketpulse.v6.tr

/**
 * Card with the "all" and "free" switches followed by the plan rows. All three read and write the
 * state passed in here.
 */
internal class AudienceGroupCard(
    private val plans: SnapshotStateList<String>,
    private val allDelegate: MutableState<Boolean>,
    private val freeDelegate: MutableState<Boolean>,
) {
    companion object {
        // Toggles "all"; turning it on clears "free" and the chosen plans.
        private fun allRowClicked(
            plans: SnapshotStateList<String>,
            allDelegate: MutableState<Boolean>,
            freeDelegate: MutableState<Boolean>,
        ) {
            // The flip comes first so the check below sees the new value. Turning "all" off leaves
            // "free" and the plans as they were.
            allDelegate.value = !allDelegate.value
            if (allDelegate.value) {
                freeDelegate.value = false
                plans.clear()
            }
        }
    }

    @Composable
    operator fun invoke() {
        val allHeadline = audienceLabel("all")
        val allSupporting = tr(
            "هر کسی که وارد اپ شده، با اشتراک یا بی اشتراک",
            "Anyone signed in to the app, with or without a subscription",
        )
        // The lambda is kept across recompositions and recreated when the plans or delegates
        // change, so it always acts on the state this instance holds.
        val allClick = remember(plans, allDelegate, freeDelegate) { { allRowClicked(plans, allDelegate, freeDelegate) } }
        SettingRow(
            allHeadline,
            allSupporting,
            null,
            null,
            false,
            false,
            { TgSwitch(allDelegate.value) },
            allClick,
        )
        val freeHeadline = audienceLabel("free")
        val freeSupporting = tr(
            "کسانی که هیچ اشتراک فعالی ندارند",
            "People with no active subscription",
        )
        // Remembered like the "all" click, keyed on the same state.
        val freeClick = remember(plans, allDelegate, freeDelegate) {
            // Turning "free" on clears "all" but keeps the chosen plans, since "free" and plans
            // can be selected together. Turning it off changes nothing else.
            {
                freeDelegate.value = !freeDelegate.value
                if (freeDelegate.value) {
                    allDelegate.value = false
                }
            }
        }
        SettingRow(
            freeHeadline,
            freeSupporting,
            null,
            null,
            true,
            false,
            { TgSwitch(freeDelegate.value) },
            freeClick,
        )
        // The plan rows edit the same list that turning "all" on clears.
        AccessRows(plans, emptyList())
    }
}

/** The audience sheet's switches: "all", "free" and the plan rows, in one group card. */
@Composable
internal fun GroupsContent(
    plans: SnapshotStateList<String>,
    all: MutableState<Boolean>,
    free: MutableState<Boolean>,
) = remember(plans, all, free) { AudienceGroupCard(plans, all, free) }()
