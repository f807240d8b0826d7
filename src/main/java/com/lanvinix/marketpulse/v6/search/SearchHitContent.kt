/*
 * Builds one row of a search results list: invoke takes the hit at the given index and, by its
 * kind, passes a ResultRow an avatar, title, subtitle, formatted time and a remembered open
 * action. Feed, server and video hits each fill these from different fields.
 */
package com.lanvinix.marketpulse.v6.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.v6.DateFmt
import com.lanvinix.marketpulse.v6.L
import com.lanvinix.marketpulse.v6.NavState
import com.lanvinix.marketpulse.v6.chats.rowPreview
import com.lanvinix.marketpulse.v6.chats.rowTime
import com.lanvinix.marketpulse.v6.chats.sysName

/**
 * Invoke reads only items, vm, keyboard and nav; the scope argument goes unused.
 */
private class SearchHitContent(
    private val items: List<Hit>,
    private val vm: AppViewModel,
    private val keyboard: SoftwareKeyboardController,
    private val nav: NavState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the list lookup throws.
        val hit = items[index]
        // Each row's open-action is remembered, keyed on the values it captures.
        when (hit) {
            is Hit.Feed -> {
                val (sender, _, snippet) = rowPreview(vm, hit.row)
                // With sender "x" and snippet "y" the subtitle is "x y"; with a null sender it is
                // just "y".
                val sys = sysName(hit.sys); val handle = (if (sender != null) "$sender " else "") + snippet
                val open = remember(keyboard, nav, hit) { SearchOpenFeedAction(keyboard, nav, hit) }
                ResultRow({ SearchHitFeedAvatar(hit)() }, sys, handle, DateFmt.chatTime(rowTime(hit.row)), open)
            }
            is Hit.Server -> {
                val dashed = hit.ch.title
                val handle = hit.sub
                val open = remember(keyboard, nav, hit) { SearchOpenServerAction(keyboard, nav, hit) }
                ResultRow({ SearchHitServerAvatar(hit)() }, dashed, handle, DateFmt.chatTime(hit.m.publishedAt), open)
            }
            is Hit.Video -> {
                // The video title is a localized label, a space, then the video's own title.
                val sys = sysName(hit.sys); val title = L.t("ویدیو", "Video") + " " + hit.v.title
                val open = remember(keyboard, hit, vm, nav) { SearchOpenVideoAction(keyboard, hit, vm, nav) }
                ResultRow({ SearchHitVideoAvatar(hit)() }, sys, title, DateFmt.chatTime(hit.v.publishedAt), open)
            }
        }
    }
}
