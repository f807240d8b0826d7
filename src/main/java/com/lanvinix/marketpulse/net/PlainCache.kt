package com.lanvinix.marketpulse.net

import android.util.LruCache

/**
 * In-memory cache of decrypted bytes keyed by the sealed file's path, bounded by total bytes:
 * the least recently used entries are evicted past an eighth of the heap (at most 32 MiB).
 */
internal class PlainCache : LruCache<String, ByteArray>(
    (Runtime.getRuntime().maxMemory() / 8).coerceAtMost(32L * 1024 * 1024).toInt(),
) {
    override fun sizeOf(key: String, value: ByteArray): Int = value.size
}
