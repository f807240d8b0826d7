package com.lanvinix.marketpulse.v6.channel

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import kotlinx.coroutines.flow.FlowCollector

/**
 * Selects the photo at the emitted index, if there is one.
 */
internal class PhotoSelectionCollector(
    private val photosNow: State<List<ChannelProfileApi.Photo>>,
    private val selectedId: MutableState<String?>,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // An index outside the current list, negative included, leaves the selection unchanged
        // instead of throwing.
        photosNow.value.getOrNull(value)?.let { picked ->
            selectedId.value = picked.id
        }
    }
}
