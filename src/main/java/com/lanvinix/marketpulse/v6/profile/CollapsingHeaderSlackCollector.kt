/*
 * Collects a Float flow, writing each emitted value into the header's slack property.
 */
package com.lanvinix.marketpulse.v6.profile

import kotlinx.coroutines.flow.FlowCollector

private class CollapsingHeaderSlackCollector(
    private val header: CollapsingHeader,
) : FlowCollector<Float> {
    override suspend fun emit(value: Float) {
        header.slack = value
    }
}
