package com.lanvinix.marketpulse.v6.portfolio

import com.lanvinix.marketpulse.net.FeedItem

/**
 * The closed section's slice for one refresh window: which rows show, which stay hidden,
 * and how each row relates to its position.
 */
class ClosedPlan(
    /** What the section renders. */
    val visible: List<FeedItem>,
    /** The rest of the current window, left out of [visible]. */
    val hidden: List<FeedItem>,
    /** Item id to the id of the position it belongs to. */
    private val positionOf: Map<String, String>,
    /** Positions that are still open. */
    private val openRoots: Set<String>,
    val mode: ClosedMode,
    /** Distinct positions among the visible rows. */
    val shownPositions: Int,
) {
    fun samePosition(a: FeedItem, b: FeedItem): Boolean {
        // An item with no known position matches nothing, so two unmapped items are never the same
        // position.
        val pa = positionOf[a.id] ?: return false
        return pa == positionOf[b.id]
    }

    /**
     * The row's place in its position's lifecycle. Invalidation wins; a row of a still-open
     * position is an open partial; otherwise an unsplit exit is the position's exit and a
     * split one is a step of a closed position.
     */
    fun kindOf(item: FeedItem): ClosedRowKind {
        // Checked first, so an invalidated exit of an open position still reports Invalidated.
        if (item.isInvalidated) return ClosedRowKind.Invalidated
        val root = positionOf[item.id]
        // A row with no mapped position falls through to the split check below.
        if (root != null && root in openRoots) return ClosedRowKind.OpenPartial
        // An exit that never split closes the whole position; a split exit is one step of it.
        return if (item.splitFromId == null) ClosedRowKind.PositionExit
               else ClosedRowKind.ClosedStep
    }

    /**
     * Recomputed on every read by walking all visible rows.
     */
    val openPartialCount: Int get() = visible.count { kindOf(it) == ClosedRowKind.OpenPartial }
}
