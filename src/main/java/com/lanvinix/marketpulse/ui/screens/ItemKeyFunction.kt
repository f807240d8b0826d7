package com.lanvinix.marketpulse.ui.screens

import com.lanvinix.marketpulse.ui.FeedRow

// Maps a list index to the caller-supplied stable key for that row.
private class ItemKeyFunction(private val key: (Int, FeedRow) -> Any, private val items: List<FeedRow>) : (Int) -> Any {
        /**
         * Throws for an index outside items; lazy lists require each returned key to be unique.
         */
        override fun invoke(index: Int): Any = key(index, items[index])
    }
