package com.lanvinix.marketpulse.v6.chats

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

// Scroll-driven collapsing header. Each part reads how much of it is hidden lazily, so scrolling
// only re-runs the measure/place pass, not composition.

@Composable
internal fun rememberChatsHeaderState(): ChatsHeaderState {
    val scope = rememberCoroutineScope()
    val slop = with(LocalDensity.current) { 8.dp.toPx() }
    // remember keeps one state per composition; the slop is reassigned on every recomposition so a
    // density change reaches it, e.g. 8dp at density 2.75 is 22px.
    return remember { ChatsHeaderState(scope) }.also { it.dirSlop = slop }
}

@Composable
internal fun CollapsingChatsHeader(
    state: ChatsHeaderState,
    title: @Composable () -> Unit,
    stories: @Composable () -> Unit,
    extra: @Composable () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Title + stories collapse as one part, the extra content as a second one; each reports its
    // natural height back to the state.
    Column(modifier = modifier) {
        HeaderPart(hidden = { state.titleHid() }, natural = { state.titleH = it }) {
            title()
            stories()
        }
        HeaderPart(hidden = { state.extraHid() }, natural = { state.extraH = it }) { extra() }
    }
}

/**
 * One stacked chunk of the header. Measures its content at full natural height (reported through
 * [natural]) and places it shifted up by [hidden] px, shrinking its own height by the same amount.
 */
@Composable
private fun HeaderPart(
    hidden: () -> Float,
    natural: (Float) -> Unit,
    content: @Composable () -> Unit,
) {
    val policy = remember(natural, hidden) {
        object : MeasurePolicy {
            override fun MeasureScope.measure(measurables: List<Measurable>, constraints: Constraints): MeasureResult {
                // Measure children unbounded so the natural (expanded) height is known even when
                // the parent was handed a tight (collapsed) height.
                val unbounded = constraints.copy(minHeight = 0, maxHeight = Int.MAX_VALUE)
                val placeables = measurables.map { it.measure(unbounded) }
                val naturalHeight = placeables.sumOf { it.height }
                // Reported on every measure pass, so the state sees height changes without
                // recomposition.
                natural(naturalHeight.toFloat())
                // The hidden amount is clamped to the natural height, so natural 300 and hidden
                // 450 give hide 300 and a zero-height part; a negative hidden value counts as 0.
                val hide = hidden().coerceIn(0f, naturalHeight.toFloat()).roundToInt()
                return layout(constraints.maxWidth, (naturalHeight - hide).coerceAtLeast(0)) {
                    // Children start at -hide, so the hidden top slides above this part's bounds
                    // and the clip cuts it off.
                    var y = -hide
                    placeables.forEach { placeable ->
                        placeable.place(0, y)
                        y += placeable.height
                    }
                }
            }
        }
    }
    Layout(content = content, modifier = Modifier.clipToBounds(), measurePolicy = policy)
}
