/*
 * Compares each emitted plan list with the previous one kept in a shared reference and clears the
 * "all" flag when the list grows.
 */
package com.lanvinix.marketpulse.v6.stories

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

internal class AudienceAllReset(
    private val before: Ref.ObjectRef<List<String>>,
    private val allDelegate: MutableState<Boolean>,
) : FlowCollector<List<String>> {
    // Picking another plan while "all" is on turns "all" off.
    override suspend fun emit(value: List<String>) {
        // Only size counts: going from [a] to [b] keeps "all" on.
        if (value.size > before.element.size && allDelegate.value) {
            allDelegate.value = false
        }
        before.element = value
    }
}
