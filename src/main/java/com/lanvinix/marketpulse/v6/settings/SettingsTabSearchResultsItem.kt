/*
 * Lists settings search entries that match the current query as one lazy-list item. Picking an
 * entry closes search, then runs that entry's action.
 */
package com.lanvinix.marketpulse.v6.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.lanvinix.marketpulse.ui.AppViewModel

@Composable
fun LazyItemScope.SettingsTabSearchResultsItem(
    vm: AppViewModel,
    open: (String) -> Unit,
    pickAvatar: () -> Unit,
    askLogout: () -> Unit,
    closeSearch: () -> Unit,
    query: MutableState<String>
) {
    val entries = searchEntries(vm, open, pickAvatar, askLogout)
    SearchResults(entries, query.value) { entry ->
        closeSearch()
        // Runs only after closeSearch, so search state is already reset when the entry's action
        // starts.
        entry.action()
    }
}
