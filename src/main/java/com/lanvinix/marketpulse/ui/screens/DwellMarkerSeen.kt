/*
 * Marks a row as seen only if it was visible and the coroutine survives a 1.2-second wait.
 */
package com.lanvinix.marketpulse.ui.screens

import android.content.Context
import com.lanvinix.marketpulse.net.SeenStore
import kotlinx.coroutines.delay

internal suspend fun markSeenAfterDwell(ctx: Context, rowKey: String, visible: Boolean) {
                if (!visible) return
                delay(1200L)
                SeenStore.markSeen(ctx, rowKey)
            }
