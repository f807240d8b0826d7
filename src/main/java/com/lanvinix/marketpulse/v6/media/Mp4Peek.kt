package com.lanvinix.marketpulse.v6.media

/** Top-level mp4 box walking — just enough to know where the moov is from the head bytes of a file. */
object Mp4Peek {
    /**
     * Walks the top-level box headers of [buf] (the first [n] bytes of the file, [total] its length).
     * Returns the absolute byte range [start, endExcl) of the moov when its header is in view; when an
     * mdat comes first, the range from the mdat's end to [total] (or Long.MAX_VALUE when unknown);
     * null when neither can be located within the read bytes or the layout isn't parseable.
     */
    fun moovRange(buf: ByteArray, n: Int, total: Long): LongArray? {
        var pos = 0L
        var guard = 0
        // A box header needs 8 bytes. The guard caps the walk at 16 boxes.
        while (pos + 8 <= n && guard++ < 16) {
            // The size is a big-endian 32-bit value. Each byte is masked so its sign does not
            // spread.
            var size = ((buf[pos.toInt()].toLong() and 0xff) shl 24) or
                ((buf[pos.toInt() + 1].toLong() and 0xff) shl 16) or
                ((buf[pos.toInt() + 2].toLong() and 0xff) shl 8) or
                (buf[pos.toInt() + 3].toLong() and 0xff)
            val type = String(buf, pos.toInt() + 4, 4, Charsets.ISO_8859_1)
            // A size of 1 means a 64-bit size follows the type, so 16 header bytes must be in
            // view.
            if (size == 1L) {                               // 64-bit largesize
                if (pos + 16 > n) return null
                var s = 0L
                for (i in 0 until 8) s = (s shl 8) or (buf[pos.toInt() + 8 + i].toLong() and 0xff)
                size = s
            }
            // A size of 0 (box runs to the end of the file) or anything below the header size
            // cannot be stepped over.
            if (size < 8) return null
            when (type) {
                "moov" -> return longArrayOf(pos, pos + size)
                "mdat" -> return longArrayOf(pos + size, if (total > 0) total else Long.MAX_VALUE)
            }
            // pos may pass n here, which ends the loop with null.
            pos += size
        }
        return null
    }

    /**
     * The absolute offset right after the mdat when the walk hits mdat before any moov.
     * -1 when a moov is found first or the layout can't be read from these bytes.
     */
    fun moovAfterMdat(buf: ByteArray, n: Int): Long {
        var pos = 0L
        var guard = 0
        // The walk follows the same rules as moovRange, but returns -1 where that returns null.
        while (pos + 8 <= n && guard++ < 16) {
            var size = ((buf[pos.toInt()].toLong() and 0xff) shl 24) or
                ((buf[pos.toInt() + 1].toLong() and 0xff) shl 16) or
                ((buf[pos.toInt() + 2].toLong() and 0xff) shl 8) or
                (buf[pos.toInt() + 3].toLong() and 0xff)
            val type = String(buf, pos.toInt() + 4, 4, Charsets.ISO_8859_1)
            if (size == 1L) {
                if (pos + 16 > n) return -1; var s = 0L
                for (i in 0 until 8) s = (s shl 8) or (buf[pos.toInt() + 8 + i].toLong() and 0xff)
                size = s
            }
            if (size < 8) return -1
            when (type) {
                "moov" -> return -1                       // moov comes first
                "mdat" -> return pos + size
            }
            pos += size
        }
        return -1
    }
}
