/*
 * Shows one swipeable page per folder, each holding a lazy list of the chats in that folder; the
 * "all" page lists every chat. The selected page is read from and written back to V6Ui.folder.
 * While a page is composed, its list state sits in the shared lists map under the folder name, so
 * code elsewhere can reach it. The "all" page also places hub and promo slots around the chats.
 * Nested scrolling goes through header.connection, so the header reacts to list scrolling.
 */
package com.lanvinix.marketpulse.v6.chats

import android.content.Context
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.unit.dp
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.v6.SwipePages
import com.lanvinix.marketpulse.v6.V6Ui
import com.lanvinix.marketpulse.v6.promo.PromoStore

/** داخل [SwipePages]: لیست گفتگوهای هر فولدر. */
internal class ChatsTabPagerContent(
    private val folders: List<String>,
    private val header: ChatsHeaderState,
    private val folderPager: PagerState,
    private val chats: List<ChatItem>,
    private val lists: HashMap<String, LazyListState>,
    private val vm: AppViewModel,
    private val ctx: Context,
    private val menuFor: MutableState<ChatItem?>,
) {
    @Composable
    operator fun invoke(boxScope: BoxScope) {
        // Read once per composition as the starting page; swiping updates it through onSelected.
        val startFolder = V6Ui.folder
        SwipePages(
            pages = folders,
            selected = startFolder,
            onSelected = { V6Ui.folder = it },
            modifier = Modifier.fillMaxSize().nestedScroll(header.connection),
            state = folderPager,
        ) { folder ->
            val inFolder = chats.filter { c ->
                when (folder) { "all" -> true; else -> folder in c.folders }
            }
            val state = rememberLazyListState()
            // Registers this page's state and removes it on disposal only if the map still holds
            // this same instance, so a newer registration for the folder is not deleted.
            DisposableEffect(folder, state) {
                lists[folder] = state
                onDispose { if (lists[folder] === state) lists.remove(folder) }
            }
            if (folder == "all") {
                // False when no promo is visible or its config row flag is not true.
                val promoShown = PromoStore.visible(vm, ctx)?.config?.row == true
                LaunchedEffect(promoShown) {
                    if (promoShown) {
                        // Jumps to the first item each time the promo row becomes visible.
                        state.scrollToItem(0)
                    }
                }
            }
            LazyColumn(
                Modifier.fillMaxSize(),
                state = state,
                contentPadding = PaddingValues(bottom = 112.dp),
            ) {
                if (folder == "all") {
                    item(key = "slot:hubTop") { ChatsTabHubTopSlot(vm) }
                    item(key = "promo") { ChatsTabPromoSlot(vm) }
                }
                // Keyed by chat id so rows keep their identity when the filtered list changes.
                items(
                    count = inFolder.size,
                    key = {
                        val c = inFolder[it]
                        c.id
                    },
                ) { idx -> ChatListItemContent(inFolder, inFolder, vm, menuFor, idx) }
                // The placeholder only appears when the folder has no chats; on "all" it sits
                // between the promo and hub slots.
                if (inFolder.isEmpty()) item(key = "empty") { EmptyChatsPlaceholder() }
                if (folder == "all") item(key = "slot:hub") { ChatsTabHubSlot(vm) }
            }
        }
    }
}
