package com.lanvinix.marketpulse.v6.cache

import androidx.compose.runtime.snapshotFlow
import com.lanvinix.marketpulse.v6.server.ChannelStore

/**
 * Fingerprints every channel that has messages or pins and marks a channel dirty when
 * its fingerprint changed, when it is new, or when it disappeared.
 */
suspend fun observeChannelFps() {
    // Without drop(1), the first emission is compared with the stored lastChanFp, so any channel
    // missing there is marked dirty.
    snapshotFlow {
        val names = HashSet<String>(ChannelStore.messages.keys).apply {
            addAll(ChannelStore.pinned.keys)
        }
        buildMap(names.size.coerceAtLeast(16)) {
            names.forEach { put(it, ChanCache.fpOf(it)) }
        }
    }.collect { next ->
        val prev = ChanCache.lastChanFp
        // Stored before diffing, so the next emission is compared with this map.
        ChanCache.lastChanFp = next
        // Changed or new channels.
        next.forEach { (name, fp) ->
            val old = prev[name]
            // Only list, pins, older and deleted are compared; other fingerprint fields never
            // trigger a write.
            if (old != null && old.list == fp.list && old.pins == fp.pins &&
                old.older == fp.older && old.deleted == fp.deleted) return@forEach
            ChanCache.markDirty("m:$name")
        }
        // Removed channels.
        prev.keys.forEach { gone ->
            if (gone !in next) ChanCache.markDirty("m:$gone")
        }
    }
}
