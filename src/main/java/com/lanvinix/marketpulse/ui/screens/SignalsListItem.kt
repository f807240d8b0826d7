/*
 * Renders one lazy-list row at a given index and adds a Jalali day header whenever the row's day
 * key differs from the previous row's. In any section other than All, signal and voice rows are
 * wrapped in DoneWrapper, which shows a prompt chosen by the section. Video rows, and every row in
 * the All section, render their card without the wrapper. The row variant selects SignalCard,
 * MarketVoiceCard or FeedVideoCard, and each gets the same view model, accent and list state.
 */
package com.lanvinix.marketpulse.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.ui.FeedRow
import com.lanvinix.marketpulse.util.Jalali

@Suppress("UNUSED_PARAMETER")
internal class SignalsListItem(
    private val items: List<FeedRow>,
    private val sectionRows: List<FeedRow>,
    private val section: AppViewModel.SignalsSection,
    private val vm: AppViewModel,
    private val accent: Long,
    private val listState: LazyListState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
                val row = items[index]
                val dayKey = Jalali.dayKeyOfIso(row.sortKey)
                // The first row has no predecessor, so prevDayKey is null and any non-null day key
                // opens a header.
                val prevDayKey = if (index == 0) null else Jalali.dayKeyOfIso(sectionRows[index - 1].sortKey)

                Column(Modifier.fillMaxWidth()) {
                    // A row whose day key is null never gets a header.
                    if (dayKey != null && dayKey != prevDayKey) {
                        DayHeader(label = Jalali.dayHeaderOfIso(row.sortKey), isFirst = index == 0)
                    }
                    if (section != AppViewModel.SignalsSection.All && row !is FeedRow.Video) {
                        DoneWrapper(
                            rowKey = row.doneKey,
                            label = if (section == AppViewModel.SignalsSection.Actions) "اگر انجام دادید بزنید" else "اگر دیدید بزنید",
                        ) {
                            when (row) {
                                is FeedRow.Signal -> SignalCard(vm, row.item, accent, listState)
                                is FeedRow.Voice -> MarketVoiceCard(vm, row.voice, accent, listState)
                                is FeedRow.Video -> FeedVideoCard(vm, row.video, accent, listState)
                            }
                        }
                    } else {
                        when (row) {
                            is FeedRow.Signal -> SignalCard(vm, row.item, accent, listState)
                            is FeedRow.Voice -> MarketVoiceCard(vm, row.voice, accent, listState)
                            is FeedRow.Video -> FeedVideoCard(vm, row.video, accent, listState)
                        }
                    }
                }
            }
}
