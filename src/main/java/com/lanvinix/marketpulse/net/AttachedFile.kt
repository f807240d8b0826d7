/*
 * Holds an attached file's path, name, size and timestamp, and derives a short extension from the
 * name.
 */
package com.lanvinix.marketpulse.net

data class AttachedFile(val path: String, val name: String, val sizeBytes: Long, val at: String) {
    /** پسوند پاک‌سازی‌شده؛ فقط حروف/عدد ۱ تا ۴ کاراکتری. */
    val ext: String get() {
        val base = name.substringAfterLast('/')
        if (!base.contains('.')) return ""
        // "Report.PDF" gives "pdf"; "notes.backup" is too long and gives "".
        val e = base.substringAfterLast('.').lowercase()
        return if (e.length in 1..4 && e.all { it.isLetterOrDigit() }) e else ""
    }
}
