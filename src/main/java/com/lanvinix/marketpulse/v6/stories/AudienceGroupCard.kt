package com.lanvinix.marketpulse.v6.stories

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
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
) : Function3<ColumnScope, Composer, Int, Unit> {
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

    override fun invoke(groupCard: ColumnScope, composer: Composer, i: Int) {
        sourceInformation(
            composer,
            "C292@14256L114,293@14411L17,294@14468L250,290@14145L600,304@14882L76,306@15043L18,307@15101L130,302@14770L488,312@15283L37:StoryAudience.kt#ojpz4o"
        )
        // When no inputs changed and skipping is allowed, the earlier output is kept and nothing
        // below runs.
        if ((i and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                1579551786,
                i,
                -1,
                "com.lanvinix.marketpulse.v6.stories.AudienceSheet.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (StoryAudience.kt:290)"
            )
        }
        val allHeadline = audienceLabel("all")
        val allSupporting = tr(
            "هر کسی که وارد اپ شده، با اشتراک یا بی اشتراک",
            "Anyone signed in to the app, with or without a subscription",
            composer,
            54
        )
        val allTrailing = rememberComposableLambda(
            1722206415,
            true,
            object : Function3<RowScope, Composer, Int, Unit> {
                override fun invoke(
                    settingRow: RowScope,
                    composer: Composer,
                    i: Int
                ) {
                    sourceInformation(composer, "C293@14413L13:StoryAudience.kt#ojpz4o")
                    if ((i and 0x11) == 16 && composer.skipping) {
                        composer.skipToGroupEnd()
                        return
                    }
                    if (isTraceInProgress()) {
                        traceEventStart(
                            1722206415,
                            i,
                            -1,
                            "com.lanvinix.marketpulse.v6.stories.AudienceSheet.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (StoryAudience.kt:293)"
                        )
                    }
                    TgSwitch(
                        allDelegate.value,
                        null,
                        composer,
                        0,
                        2
                    )
                    if (isTraceInProgress()) {
                        traceEventEnd()
                    }
                }
            },
            composer,
            54
        )
        composer.startReplaceGroup(-1746271574)
        sourceInformation(composer, "CC(remember):StoryAudience.kt#9igjgp")
        // The lambda is created once and kept across recompositions. It holds the plans and
        // delegates of the instance that first ran here, not those of later instances.
        var allClick = composer.rememberedValue()
        if (allClick == Composer.Empty) {
            allClick = { allRowClicked(plans, allDelegate, freeDelegate) }
            composer.updateRememberedValue(allClick)
        }
        composer.endReplaceGroup()
        SettingRow(
            allHeadline,
            allSupporting,
            null,
            null,
            false,
            false,
            allTrailing,
            allClick as () -> Unit,
            composer,
            14155776,
            60
        )
        val freeHeadline = audienceLabel("free")
        val freeSupporting = tr(
            "کسانی که هیچ اشتراک فعالی ندارند",
            "People with no active subscription",
            composer,
            54
        )
        val freeTrailing = rememberComposableLambda(
            -890265594,
            true,
            object : Function3<RowScope, Composer, Int, Unit> {
                override fun invoke(
                    settingRow: RowScope,
                    composer: Composer,
                    i: Int
                ) {
                    sourceInformation(composer, "C306@15045L14:StoryAudience.kt#ojpz4o")
                    if ((i and 0x11) == 16 && composer.skipping) {
                        composer.skipToGroupEnd()
                        return
                    }
                    if (isTraceInProgress()) {
                        traceEventStart(
                            -890265594,
                            i,
                            -1,
                            "com.lanvinix.marketpulse.v6.stories.AudienceSheet.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (StoryAudience.kt:306)"
                        )
                    }
                    TgSwitch(
                        freeDelegate.value,
                        null,
                        composer,
                        0,
                        2
                    )
                    if (isTraceInProgress()) {
                        traceEventEnd()
                    }
                }
            },
            composer,
            54
        )
        composer.startReplaceGroup(-1633490746)
        sourceInformation(composer, "CC(remember):StoryAudience.kt#9igjgp")
        // Remembered once, like the "all" click, with the same captured state.
        var freeClick = composer.rememberedValue()
        if (freeClick == Composer.Empty) {
            // Turning "free" on clears "all" but keeps the chosen plans, since "free" and plans
            // can be selected together. Turning it off changes nothing else.
            freeClick = {
                freeDelegate.value = !freeDelegate.value
                if (freeDelegate.value) {
                    allDelegate.value = false
                }
            }
            composer.updateRememberedValue(freeClick)
        }
        composer.endReplaceGroup()
        SettingRow(
            freeHeadline,
            freeSupporting,
            null,
            null,
            true,
            false,
            freeTrailing,
            freeClick as () -> Unit,
            composer,
            14180352,
            44
        )
        // The plan rows edit the same list that turning "all" on clears.
        AccessRows(plans, emptyList(), composer, 54)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
