/*
 * Gives every row a null content type; the list lookup still rejects bad indices.
 */
package com.lanvinix.marketpulse.ui.screens

import com.lanvinix.marketpulse.ui.FeedRow

private class NullContentType(private val items: List<FeedRow>) : (Int) -> Any? {
        override fun invoke(index: Int): Any? {
            items[index]
            return null
        }
    }
