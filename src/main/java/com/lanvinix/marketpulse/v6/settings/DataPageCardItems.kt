/*
 * Renders one cache row per media kind for the data settings page, each showing a size read from
 * the shared cache-use state and offering a clear action. Every row reads the same busy flag and
 * passes the same scope, context, view model and both states to clear. The rows differ only in the
 * key prefix list they pass. As a result, a change made through those shared states by one row's
 * clear shows up in every row.
 */
package com.lanvinix.marketpulse.v6.settings

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.v6.TgIcons
import com.lanvinix.marketpulse.v6.tr
import kotlinx.coroutines.CoroutineScope

/**
 * Both MutableState fields belong to the caller; this class only reads them during composition and
 * hands them on to clear.
 */
internal class DataPageCardItems(private val scope: CoroutineScope,
                                 private val ctx: Context,
                                 private val vm: AppViewModel,
                                 private val useState: MutableState<CacheUse?>,
                                 private val busyState: MutableState<Boolean>) {
    /**
     * While no usage has been loaded, useState.value is null, so each row receives a null
     * sizeBytes.
     */
    @Composable operator fun invoke(pageCard: ColumnScope) {
        // Images is the only row built with autoNote false; its clear passes the "charts" prefix
        // rather than a "secure:" one.
        CacheRow(icon = TgIcons.image, tile = Tiles.Images, title = tr("عکس و نمودار", "Photos and charts"),
            sizeBytes = useState.value?.images, busy = busyState.value, autoNote = false) { clear(
                scope = scope, busyState = busyState, ctx = ctx, vm = vm, useState = useState,
                prefixes = listOf("charts"))
        }
        CacheRow(icon = TgIcons.graphicEq, tile = Tiles.Voices, title = tr("ویس", "Voices"),
            sizeBytes = useState.value?.voices, busy = busyState.value, autoNote = true) { clear(
                scope = scope, busyState = busyState, ctx = ctx, vm = vm, useState = useState,
                prefixes = listOf("secure:voice")) }
        CacheRow(icon = TgIcons.videocam, tile = TileVideos, title = tr("ویدیو", "Videos"),
            sizeBytes = useState.value?.videos, busy = busyState.value, autoNote = true) { clear(
                scope = scope, busyState = busyState, ctx = ctx, vm = vm, useState = useState,
                prefixes = listOf("secure:video")) }
        // The stories row only shows when some stories are cached
        if ((useState.value?.stories ?: 0L) > 0L) {
            // A null usage and a zero story size both fall back to 0L and hide the row, so a
            // stories size of 0 or a null useState.value leaves this row out.
            CacheRow(icon = TgIcons.playCircle, tile = TileStories, title = tr("استوری", "Stories"),
                sizeBytes = useState.value?.stories, busy = busyState.value, autoNote = true) { clear(
                    scope = scope, busyState = busyState, ctx = ctx, vm = vm, useState = useState,
                    prefixes = listOf("secure:story")) }
        }
        CacheRow(icon = TgIcons.description, tile = Tiles.Docs, title = tr("فایل\u200cها", "Files"),
            sizeBytes = useState.value?.docs, busy = busyState.value, autoNote = true) { clear(
                scope = scope, busyState = busyState, ctx = ctx, vm = vm, useState = useState,
                prefixes = listOf("docs")) }
    }
}
