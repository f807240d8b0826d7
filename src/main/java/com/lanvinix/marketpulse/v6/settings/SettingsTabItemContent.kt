/*
 * Draws the top of the settings tab: a search bar while searching, otherwise a title row with
 * search and menu buttons, and below either one the now-playing bar. The caller owns the query,
 * searching and menuOpen states and this code only writes them. The search button sets searching
 * to true, the menu button sets menuOpen to true, and leaving search goes through the caller's
 * closeSearch callback.
 */
package com.lanvinix.marketpulse.v6.settings

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.v6.CircleIconButton
import com.lanvinix.marketpulse.v6.TgC
import com.lanvinix.marketpulse.v6.TgIcons
import com.lanvinix.marketpulse.v6.media.NowPlayingBar
import com.lanvinix.marketpulse.v6.net.ConnectingTitle
import com.lanvinix.marketpulse.v6.safeTopPadding
import com.lanvinix.marketpulse.v6.tg
import com.lanvinix.marketpulse.v6.tr

@Composable
fun LazyItemScope.SettingsTabItemContent(
    query: MutableState<String>,
    closeSearch: () -> Unit,
    searching: MutableState<Boolean>,
    vm: AppViewModel,
    open: (String) -> Unit,
    pickAvatar: () -> Unit,
    askRemove: () -> Unit,
    askLogout: () -> Unit,
    menuOpen: MutableState<Boolean>
) {
    // Search mode replaces the whole title row, menu included, so the menu can't be opened while
    // searching.
    if (searching.value) {
        // Each edit is written straight into the caller's query state, so anything else reading
        // query.value sees what is typed.
        SearchBar(query.value, { query.value = it }, closeSearch)
    } else {
        // The 56dp height comes after safeTopPadding in the modifier chain, so it bounds the
        // content inside whatever that modifier adds.
        Row(
            Modifier.fillMaxWidth().safeTopPadding().height(56.dp)
                .padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the title all width the two buttons leave, pushing them to the end
            // of the row.
            ConnectingTitle(
                "", tg(20f, FontWeight.Bold),
                Modifier.weight(1f).padding(horizontal = 12.dp)
            )
            CircleIconButton(
                TgIcons.search,
                { searching.value = true },
                TgC.text,
                contentDescription = tr("جست‌وجو در تنظیمات", "Search settings")
            )
            // The Box keeps the menu button and its menu together, with TopStart alignment for
            // both.
            Box(contentAlignment = Alignment.TopStart) {
                CircleIconButton(
                    TgIcons.moreVert,
                    { menuOpen.value = true },
                    TgC.text,
                    contentDescription = tr("منو", "Menu")
                )
                // In this function menuOpen is set only by the button above and cleared only by
                // this dismiss callback.
                TgMenu(menuOpen.value, { menuOpen.value = false }, accountMenu(vm, open, pickAvatar, askRemove, askLogout, false))
            }
        }
    }
    // Sits outside the if/else, so it shows under both the search bar and the title row.
    NowPlayingBar(
        Modifier.padding(horizontal = 12.dp),
        0.dp,
        6.dp
    )
}
