/*
 * Builds the settings tab's lazy list and chooses its items from the search flag. A top item
 * always comes first and a navigation-bar spacer always comes last. Between them the list shows
 * either one search-results item, or the profile header, the suggestions, three card groups, the
 * log-out row and the footer. The caller owns the mutable states and callbacks, and this code only
 * passes them down.
 */
package com.lanvinix.marketpulse.v6.settings

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.lanvinix.marketpulse.ui.AppViewModel
import com.lanvinix.marketpulse.v6.BottomBarClear

/** فهرست تب تنظیمات: در حالت جست‌وجو نتایج، وگرنه کارت‌های تنظیمات. */
@Composable
internal fun BoxScope.SettingsTabContent(
    searching: MutableState<Boolean>,
    query: MutableState<String>,
    closeSearch: () -> Unit,
    vm: AppViewModel,
    open: (String) -> Unit,
    pickAvatar: () -> Unit,
    askRemove: () -> Unit,
    askLogout: () -> Unit,
    menuOpen: MutableState<Boolean>,
) {
    LazyColumn(Modifier.fillMaxSize(), contentPadding = BottomBarClear) {
        // Each item has a string key that must stay unique within this list. Because the keys are
        // stable, the top and nav-clear items keep their item state when the mode changes.
        item(key = "top") {
            SettingsTabItemContent(
                searching = searching,
                query = query,
                closeSearch = closeSearch,
                vm = vm,
                open = open,
                pickAvatar = pickAvatar,
                askRemove = askRemove,
                askLogout = askLogout,
                menuOpen = menuOpen,
            )
        }
        // Reading searching.value here makes the list recompose whenever search opens or closes,
        // which swaps the items in the middle of the list.
        if (searching.value) {
            item(key = "results") {
                SettingsTabSearchResultsItem(
                    vm = vm,
                    open = open,
                    pickAvatar = pickAvatar,
                    askLogout = askLogout,
                    closeSearch = closeSearch,
                    query = query,
                )
            }
        } else {
            item(key = "me") {
                SettingsTabMeHeaderItem(
                    vm = vm,
                    pickAvatar = pickAvatar,
                    askRemove = askRemove,
                )
            }
            item(key = "suggest") { SettingsTabSuggestionsItem(vm = vm) }
            item(key = "main") { SettingsMainCardItem(vm, open)(this) }
            item(key = "ours") { SettingsOursCardItem(vm, open)(this) }
            item(key = "help") { SettingsHelpCardItem(vm, open)(this) }
            item(key = "logout") { SettingsLogoutItem(askLogout)(this) }
            item(key = "foot") { with(SettingsFooterItem) { invoke() } }
        }
        item(key = "nav-clear") { with(NavBarSpacerItem) { invoke() } }
    }
}
