package com.lanvinix.marketpulse.v6.portfolio

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.net.FeedItem
import com.lanvinix.marketpulse.net.ItemStatus
import com.lanvinix.marketpulse.ui.soldPercentDigits
import com.lanvinix.marketpulse.ui.theme.Pal
import com.lanvinix.marketpulse.ui.theme.T
import com.lanvinix.marketpulse.ui.theme.vz
import com.lanvinix.marketpulse.util.Fa
import com.lanvinix.marketpulse.v6.L
import com.lanvinix.marketpulse.v6.TgIcon
import com.lanvinix.marketpulse.v6.TgIcons
import com.lanvinix.marketpulse.v6.accent
import com.lanvinix.marketpulse.v6.press
import com.lanvinix.marketpulse.v6.tr

/** Max ancestor hops when rolling up a split chain (defensive). */
private const val MAX_CHAIN = 16

/** Cap on recently-closed positions shown. */
private const val RECENT_CLOSED_POSITIONS = 3

/**
 * Splits closed rows into shown and hidden ones, grouped by the root of their
 * `splitFromId` chain.
 */
fun planClosed(closed: List<FeedItem>, feedRows: List<FeedItem>): ClosedPlan {
    // childId → parentId, built from every row we can see.
    val parent = HashMap<String, String?>(feedRows.size + closed.size)
    for (r in feedRows) parent[r.id] = r.splitFromId
    // Closed rows are written after feed rows, so a closed row's splitFromId wins when both lists
    // carry the same id.
    for (r in closed) parent[r.id] = r.splitFromId

    fun rootOf(id: String): String {
        var cur = id
        var hops = 0
        // The hop cap keeps a cyclic splitFromId chain from looping forever; the walk then stops
        // wherever it is after 16 hops.
        while (hops < MAX_CHAIN) {
            // A missing id and a null parent both end the walk, so an id that is not in either
            // list becomes its own root.
            val p = parent[cur] ?: break
            cur = p
            hops++
        }
        return cur
    }

    // Split roots still HOLDING a live position.
    val holdingRoots = HashSet<String>()
    for (r in feedRows) {
        // A null amount counts as zero, so a bought row without an amount does not mark its root
        // as held.
        if (r.status == ItemStatus.Bought &&
            !r.isInvalidated &&
            (r.amountToman ?: 0.0) > 0.0
        ) {
            holdingRoots.add(rootOf(r.id))
        }
    }

    // Group every closed row, newest first, by its position root.
    val rawGroups = LinkedHashMap<String, MutableList<FeedItem>>()
    // Rows without actionAt sort by createdAt. The LinkedHashMap keeps insertion order, so groups
    // are ordered by their newest row.
    for (c in closed.sortedByDescending { it.actionAt ?: it.createdAt }) {
        rawGroups.getOrPut(rootOf(c.id)) { ArrayList() }.add(c)
    }

    // Positions still open that have at least one non-invalidated closed row.
    val partials = rawGroups.keys.filter { root ->
        root in holdingRoots && rawGroups[root]!!.any { !it.isInvalidated }
    }

    var mode: ClosedMode
    var shownRoots: List<String> = partials
    if (shownRoots.isNotEmpty()) {
        mode = ClosedMode.OpenPartials
    } else {
        // No partials on still-open positions: show the most recently closed
        // positions that are no longer held.
        mode = ClosedMode.RecentClosed
        shownRoots = rawGroups.keys.filter { it !in holdingRoots }.take(RECENT_CLOSED_POSITIONS)
    }
    // This is reached when every closed group belongs to a held root, with all its rows
    // invalidated, or when there are no closed rows at all. In the second case the mode ends as
    // Latest with nothing shown.
    if (shownRoots.isEmpty()) {
        mode = ClosedMode.Latest
        shownRoots = rawGroups.keys.take(RECENT_CLOSED_POSITIONS)
    }

    val shownSet = shownRoots.toHashSet()
    val shown = ArrayList<FeedItem>()
    val hidden = ArrayList<FeedItem>()
    val groupOf = HashMap<String, String>()
    for ((root, rows) in rawGroups) {
        if (root in shownSet) shown.addAll(rows) else hidden.addAll(rows)
        // Every closed row, shown or hidden, maps to its root here.
        for (row in rows) groupOf[row.id] = root
    }
    return ClosedPlan(shown, hidden, groupOf, holdingRoots, mode, shownSet.size)
}

/** Pill label for a closed row's kind. */
fun closedPillText(kind: ClosedRowKind): String = when (kind) {
    ClosedRowKind.OpenPartial ->
        L.t("سابقه — فروش پله‌ای", "History — partial sell")
    ClosedRowKind.Invalidated ->
        L.t("سابقه — باطل شد", "History — invalidated")
    ClosedRowKind.PositionExit, ClosedRowKind.ClosedStep ->
        L.t("سابقه — بسته شد", "History — closed")
}

/**
 * One-line detail for a closed row; a partial sell shows its sold percentage
 * only when the item has one.
 */
fun closedRowLine(kind: ClosedRowKind, item: FeedItem): String? = when (kind) {
    ClosedRowKind.OpenPartial ->
        item.soldPercent?.takeIf { item.isPartialSell }?.let { sp ->
            val s = soldPercentDigits(sp)
            L.t(
                "فروش پله‌ای — ${Fa.pctInText(s)} از موقعیت",
                "Partial sell — $s% of position",
            )
        }
    ClosedRowKind.PositionExit ->
        L.t("خروج کامل از این موقعیت", "Full exit of this position")
    ClosedRowKind.ClosedStep ->
        L.t("فروش بخشی از این موقعیت", "Sold part of this position")
    ClosedRowKind.Invalidated -> null
}

@Composable fun ClosedCaption(plan: ClosedPlan) {
    val text = when (plan.mode) {
        ClosedMode.OpenPartials -> {
            val n = plan.openPartialCount
            tr(
                "فروش‌های پله‌ای موقعیت‌های باز ($n)",
                "Partial sells of open positions ($n)",
            )
        }
        ClosedMode.RecentClosed -> {
            // When nothing is hidden, no caption or spacer is emitted, but the OpenPartials
            // caption always shows.
            if (plan.hidden.isEmpty()) return
            when (plan.shownPositions) {
                1 -> tr("آخرین موقعیت بسته‌شده", "Last closed position")
                2 -> tr("دو موقعیت آخر بسته‌شده", "Last 2 closed positions")
                else -> tr("سه موقعیت آخر بسته‌شده", "Last 3 closed positions")
            }
        }
        ClosedMode.Latest -> {
            if (plan.hidden.isEmpty()) return
            tr("آخرین موارد", "Latest")
        }
    }
    T(
        text,
        vz(10.5, FontWeight.Bold, color = Pal.muted2).byContent(),
        maxLines = 1,
    )
    Spacer(Modifier.height(2.dp))
}

/**
 * Divider between closed rows: inset and dimmer between rows of the same
 * position, full width otherwise.
 */
@Composable fun ClosedRowDivider(sameGroup: Boolean) {
    Box(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = if (sameGroup) 24.dp else 0.dp)
            .height(1.dp)
            .background(
                if (sameGroup) Pal.line.copy(alpha = 0.55f) else Pal.line,
            ),
    )
}

/** Toggle row under a 1dp hairline; nothing is drawn when no rows are hidden. */
@Composable fun ClosedMoreRow(hiddenCount: Int, expanded: Boolean, onToggle: () -> Unit) {
    // A zero or negative count draws neither the hairline nor the toggle.
    if (hiddenCount <= 0) return
    val a = accent
    Box(Modifier.fillMaxWidth().height(1.dp).background(Pal.line))
    Spacer(Modifier.height(4.dp))
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .press(onClick = onToggle)
            .padding(vertical = 9.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val label = if (expanded) {
            tr("نمایش کمتر", "Show less")
        } else {
            tr("موارد بیشتر ($hiddenCount)", "More ($hiddenCount)")
        }
        T(
            label,
            vz(12.0, FontWeight.Bold, color = a).byContent(),
            maxLines = 1,
        )
        Spacer(Modifier.width(3.dp))
        TgIcon(
            TgIcons.keyboardArrowDown,
            a,
            18.dp,
            Modifier.rotate(if (expanded) 180f else 0f),
        )
    }
}
