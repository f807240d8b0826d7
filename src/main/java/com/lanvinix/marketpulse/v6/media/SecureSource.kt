package com.lanvinix.marketpulse.v6.media

import android.media.MediaDataSource
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A MediaDataSource backed by a MediaEntry.
 *
 * close() detaches the entry exactly once; finalize() calls close() as a
 * backstop for a source that is never closed.
 */
class SecureSource(private val entry: MediaEntry) : MediaDataSource() {

    /**
     * Volatile, so a close on the finalizer thread is seen by reading threads.
     */
    @Volatile
    var closed = false
        private set

    /**
     * Kept apart from closed: the compare-and-set lets only one of several racing close calls
     * through.
     */
    private val once = AtomicBoolean(false)

    @Throws(IOException::class)
    override fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int): Int {
        return entry.read(this, position, buffer, offset, size)
    }

    override fun getSize(): Long = entry.awaitSize(this)

    override fun close() {
        // Only the first call detaches the entry.
        if (!once.compareAndSet(false, true)) return
        // The flag is raised before the entry is detached.
        closed = true
        entry.detach()
    }

    protected fun finalize() {
        // Backstop for a source that is never closed.
        close()
    }
}
