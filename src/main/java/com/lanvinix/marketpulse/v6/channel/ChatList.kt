package com.lanvinix.marketpulse.v6.channel

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// where one chat's list stands: the live scroller and whether it has been positioned
class ChatList(val state: LazyListState) {
    var positioned by mutableStateOf(false)
}
