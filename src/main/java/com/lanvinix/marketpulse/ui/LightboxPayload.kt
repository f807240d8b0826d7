package com.lanvinix.marketpulse.ui

/**
 * Packs a set of image URIs into one string: the tapped index followed by the
 * URIs, joined by [SEP]. A single-image payload has no [SEP] and decodes as itself.
 */
object LightboxPayload {
    private const val SEP = "\n"

    /**
     * of(["a", "b"], 1) gives "1\na\nb", which decode turns back into (["a", "b"], 1).
     */
    fun of(uris: List<String>, index: Int): String =
        (listOf(index.toString()) + uris).joinToString(SEP)

    /** (images, tappedIndex). A [SEP]-less or malformed payload decodes as one
     *  image at 0. */
    fun decode(payload: String): Pair<List<String>, Int> {
        // A single URI has no newline, so it passes through unchanged.
        if (!payload.contains(SEP)) return listOf(payload) to 0
        val parts = payload.split(SEP)
        // A non-numeric first part means the payload is not packed, so it is kept whole.
        val index = parts.firstOrNull()?.toIntOrNull() ?: return listOf(payload) to 0
        val uris = parts.drop(1).filter { it.isNotBlank() }
        return if (uris.isEmpty()) listOf(payload) to 0 else uris to index
    }
}
