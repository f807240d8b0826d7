package com.lanvinix.marketpulse.v6.channel

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

// each chat's saved reading spot: the anchored message key, its offset and its sequence,
// cached in memory and persisted in shared preferences
object ChatScroll {

    const val LATEST = "@latest"

    data class Anchor(val key: String, val offset: Int, val seq: Long = -1L)

    private const val PREFS = "v6_chat_scroll"
    private val mem = HashMap<String, Anchor?>()

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    @Synchronized
    fun get(ctx: Context, chatKey: String): Anchor? {
        if (mem.containsKey(chatKey)) return mem[chatKey]
        val stored = prefs(ctx).getString(chatKey, null)
        val a = stored?.let { decode(it) }
        mem[chatKey] = a
        return a
    }

    @Synchronized
    fun put(ctx: Context, chatKey: String, a: Anchor?) {
        if (mem.containsKey(chatKey) && mem[chatKey] == a) return
        mem[chatKey] = a
        val e = prefs(ctx).edit()
        if (a == null) e.remove(chatKey) else e.putString(chatKey, encode(a))
        e.apply()
    }

    @Synchronized
    fun clear(ctx: Context) {
        mem.clear()
        prefs(ctx).edit().clear().apply()
    }

    private fun encode(a: Anchor): String = "${a.offset}|${a.seq}|${a.key}"

    private fun decode(s: String): Anchor? {
        val p = s.split(*charArrayOf('|'), limit = 3)
        if (p.size < 3 || p[2].isBlank()) return null
        val off = p[0].toIntOrNull() ?: return null
        return Anchor(p[2], off, p[1].toLongOrNull() ?: -1L)
    }
}

/**
 * Open-time position resolution for a chat list.
 * Order of truth: (1) an explicit [focusIndex] wins; (2) a saved anchor located by key in [keys];
 * (3) [initialIndex] as the latest position.
 *
 * [prepare] is called when the saved anchor's key is not loaded yet; afterwards we wait (up to 2 s)
 * for the key to appear in [keys] before restoring. The position is saved on dispose and whenever
 * a scroll settles.
 */
@Composable
fun rememberChatList(
    chatKey: String, keys: List<String>, initialIndex: Int, ready: Boolean,
    isAnchor: (String) -> Boolean, newestFirst: Boolean = false,
    seqOf: (String) -> Long = { -1L },
    focusIndex: Int? = null, ignoreSaved: Boolean = false,
    prepare: (suspend (ChatScroll.Anchor) -> Unit)? = null,
): ChatList {
    val ctx = LocalContext.current
    val tolPx = with(LocalDensity.current) { 24.dp.toPx() }
    // Read once per chat; [ignoreSaved] skips the saved anchor entirely.
    val saved = remember(chatKey) { if (ignoreSaved) null else ChatScroll.get(ctx, chatKey) }
    // Latest values for the long-lived effects below.
    val keysNow = rememberUpdatedState(keys)
    val latestNow = rememberUpdatedState(initialIndex)
    val isAnchorNow = rememberUpdatedState(isAnchor)
    val seqOfNow = rememberUpdatedState(seqOf)

    // (index, offset) to position at: focused index > saved anchor found in keys > latest index.
    // A negative offset is restored by scrolling past the item start (see [restoreTo]).
    fun target(focus: Int?): Pair<Int, Int> {
        if (focus != null) return focus to 0
        // A saved key absent from keys falls through to the latest index.
        if (saved != null) keysNow.value.indexOf(saved.key).let { if (it >= 0) return it to saved.offset }
        return latestNow.value.coerceAtLeast(0) to 0
    }

    // Keyed on chatKey only; a list made before ready starts at 0 and unpositioned, and the effect
    // positions it later.
    val list = remember(chatKey) {
        if (!ready) ChatList(LazyListState()) else {
            val (ti, to0) = target(focusIndex)
            // The saved anchor is not loaded yet and must be located after [prepare] runs.
            val needsPrepare = focusIndex == null && saved != null && keys.indexOf(saved.key) < 0
            // The negative part of the offset is applied later by restoreTo.
            ChatList(LazyListState(ti, to0.coerceAtLeast(0))).also {
                // A negative offset cannot be given to LazyListState, and a missing anchor must
                // wait for prepare, so either leaves the list unpositioned for the effect to
                // finish.
                it.positioned = to0 >= 0 && (!needsPrepare || prepare == null)
            }
        }
    }
    val focusNow = rememberUpdatedState(focusIndex)

    // Keyed on whether a focus exists, not its value, so changing one focus index to another does
    // not restart this.
    LaunchedEffect(chatKey, ready, focusIndex != null) {
        if (!ready) return@LaunchedEffect
        val focus = focusNow.value
        // An explicit focus always repositions, even on an already positioned list.
        if (list.positioned && focus == null) return@LaunchedEffect
        val a = saved
        if (focus == null && a != null && keysNow.value.indexOf(a.key) < 0 && prepare != null) {
            prepare(a)
            // Bounded wait for the loaded keys to include the saved anchor.
            withTimeoutOrNull(2_000L) {
                // On timeout the anchor is still absent and target falls back to the latest index.
                snapshotFlow { keysNow.value.indexOf(a.key) >= 0 }.first { it }
            }
        }
        val (ti, to0) = target(focusNow.value)
        list.state.restoreTo(ti, to0)
        list.positioned = true
    }

    fun capture(): ChatScroll.Anchor? =
        captureAnchor(list.state, newestFirst, latestNow.value, isAnchorNow.value, seqOfNow.value, tolPx)

    // Capture on dispose.
    DisposableEffect(chatKey) {
        onDispose {
            // Without this guard the unrestored start position would overwrite the saved anchor.
            if (list.positioned) {
                ChatScroll.put(ctx, chatKey, capture())
            }
        }
    }
    // Capture whenever a scroll settles.
    LaunchedEffect(chatKey) {
        snapshotFlow { list.state.isScrollInProgress }
            .drop(1).filter { !it }   // settle = in-progress false; drop the initial value
            .collect {
                if (list.positioned) {
                    ChatScroll.put(ctx, chatKey, capture())
                }
            }
    }
    return list
}

/** Scrolls to [index] with [offset]; a negative offset scrolls back past the item's start. */
suspend fun LazyListState.restoreTo(index: Int, offset: Int) {
    if (offset >= 0) {
        scrollToItem(index, offset)
        return
    }
    // scrollToItem does not take a negative offset, so pin the item at 0 and then scroll by the
    // negative remainder.
    scrollToItem(index, 0)
    scrollBy(offset.toFloat())
}

/**
 * The first visible anchor row (at or after the first visible item) with its offset relative to the
 * first visible item, or null when nothing is visible or the list sits at its latest end.
 */
private fun captureAnchor(state: LazyListState, newestFirst: Boolean, latestIndex: Int,
                          isAnchor: (String) -> Boolean, seqOf: (String) -> Long, tolPx: Float): ChatScroll.Anchor? {
    val layoutInfo = state.layoutInfo
    val visible = layoutInfo.visibleItemsInfo
    if (visible.isEmpty()) return null
    if (!newestFirst) {
        // At the end of the list null is saved, clearing the slot so the next open lands on the
        // latest row.
        if (!state.canScrollForward) return null
        // The latest row fully in view: nothing to resume from.
        val latest = visible.firstOrNull { it.index == latestIndex }
        if (latest != null && latest.offset + latest.size <= layoutInfo.viewportEndOffset) return null
    } else {
        if (!state.canScrollBackward) return null
        if (state.firstVisibleItemIndex < latestIndex) return null
        // Within tolPx (24dp) of the latest row counts as being at it.
        if (state.firstVisibleItemIndex == latestIndex && state.firstVisibleItemScrollOffset <= tolPx) return null
    }
    val firstIndex = state.firstVisibleItemIndex
    val first = visible.firstOrNull { it.index == firstIndex } ?: return null
    for (item in visible) {
        if (item.index >= firstIndex) {
            val key = item.key.toString()
            if (isAnchor(key)) {
                return ChatScroll.Anchor(key,
                    state.firstVisibleItemScrollOffset - (item.offset - first.offset),
                    seqOf(key))
            }
        }
    }
    return null
}
