/*
 * Turns an xlsx portfolio export into a DaraFile in fixed stages. First come the size and
 * signature checks, then only the XML and relationship parts are unzipped and the shared-string
 * table is loaded. Sheets are then listed in workbook order, and each sheet is flattened to
 * numbered rows of column-to-text cells. Finally the rows are scanned for a header, and each row
 * below it is classified. Each XML part gets its own parser from the caller's factory, and
 * failures are reported as DaraXlsxException reasons.
 */
package com.lanvinix.marketpulse.net

import com.lanvinix.marketpulse.net.DaraXlsxException.Reason
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.zip.ZipException
import java.util.zip.ZipInputStream
import org.xmlpull.v1.XmlPullParser

/**
 * Reads the «سبد دارایی» report of the Dara portal (an xlsx file) into [DaraFile]: finds the
 * first sheet with a header row holding «نماد» and «تعداد», then reads one [DaraRow] per holding
 * below it. Total rows («جمع …») give the file's own total; lines without a symbol or a positive
 * quantity are listed as skipped. Columns with personal identifiers (national id, shareholder
 * code) are never read. The xlsx is opened with java.util.zip and the given XML pull parser.
 */
object DaraXlsx {
    private const val MAX_BYTES = 8_388_608            // the picker's 8 MiB cap
    /**
     * Total inflated size allowed across all kept entries, which bounds archives that expand far
     * beyond their compressed size.
     */
    private const val MAX_UNZIPPED = 64L * 1024 * 1024
    /**
     * Counts non-empty rows, because empty rows never reach read.
     */
    private const val HEADER_SCAN_ROWS = 40

    /**
     * Symbol/company key: Arabic ی and ک as Persian, Persian and Arabic digits as Latin,
     * without spaces, joiners, tatweel or diacritics, lower case.
     */
    fun normKey(s: String): String = buildString(s.length) {
        for (ch in s) {
            when {
                ch == 'ي' || ch == 'ى' -> append('ی')
                ch == 'ك' -> append('ک')
                ch == 'ة' -> append('ه')
                ch == 'أ' || ch == 'إ' -> append('ا')
                // The char minus the zero digit gives 0–9, which is added to '0', so '۳' becomes
                // '3'; "ك۱۲ ي" as a whole becomes "ک12ی".
                ch in '۰'..'۹' -> append('0' + (ch - '۰'))
                ch in '٠'..'٩' -> append('0' + (ch - '٠'))
                // Dropping the harakat range U+064B–U+0652 and the zero-width and direction marks
                // U+200B–U+200F makes "قابل معامله" and its zero-width-joined spelling compare
                // equal.
                ch == 'ـ' || ch in '\u064B'..'\u0652' || ch in '\u200B'..'\u200F' || ch.isWhitespace() -> Unit
                else -> append(ch.lowercaseChar())
            }
        }
    }

    /** Parses [bytes]; [newParser] makes a fresh XML pull parser for each part.
     *  @throws DaraXlsxException with the reason the file cannot be read. */
    fun parse(bytes: ByteArray, newParser: () -> XmlPullParser): DaraFile {
        if (bytes.isEmpty()) throw DaraXlsxException(Reason.Empty)
        if (bytes.size > MAX_BYTES) throw DaraXlsxException(Reason.TooBig)
        // sniff either returns for a zip signature or throws a specific reason, so unzip only sees
        // zip-looking input.
        sniff(bytes)
        val parts = unzip(bytes)
        // A package without a workbook part is not treated as a spreadsheet at all.
        val workbook = parts["xl/workbook.xml"] ?: throw DaraXlsxException(Reason.NotXlsx)
        try {
            // Shared strings are optional; with none, every type s cell resolves to empty text
            // because each index is out of range.
            val strings = parts["xl/sharedStrings.xml"]?.let { sharedStrings(it, newParser()) } ?: emptyList()
            val sheets = sheetsOf(workbook, parts["xl/_rels/workbook.xml.rels"], newParser)
                .mapNotNull { (name, path) -> parts[path]?.let { name to it } }
            if (sheets.isEmpty()) throw DaraXlsxException(Reason.NoSheet)
            for ((name, xml) in sheets) {
                val rows = rowsOf(xml, strings, newParser())
                // The first sheet with a header row is the one read.
                read(name, rows)?.let { return it }
            }
            throw DaraXlsxException(Reason.NoHeader)
        } catch (e: DaraXlsxException) {
            // Reasons thrown by the stages pass through unchanged; only other exceptions, such as
            // a malformed XML part, collapse into Broken.
            throw e
        } catch (e: Exception) {
            throw DaraXlsxException(Reason.Broken)
        }
    }

    // An old binary or encrypted Excel file is an OLE2 container; Dara's web export is HTML.
    private fun sniff(b: ByteArray) {
        val ole = byteArrayOf(0xD0.toByte(), 0xCF.toByte(), 0x11, 0xE0.toByte(), 0xA1.toByte(), 0xB1.toByte(), 0x1A, 0xE1.toByte())
        // This check comes before the zip signature, so an old .xls gets its own reason.
        if (b.size >= 8 && b.copyOfRange(0, 8).contentEquals(ole)) throw DaraXlsxException(Reason.OldXls)
        // The zip local-file-header signature P, K, 3, 4 is the only input accepted here.
        if (b.size >= 4 && b[0] == 'P'.code.toByte() && b[1] == 'K'.code.toByte() && b[2].toInt() == 3 && b[3].toInt() == 4) return
        // Up to 512 bytes are decoded with a leading BOM and whitespace trimmed; anything starting
        // with '<' is reported as Html, everything else as NotXlsx.
        val head = String(b, 0, minOf(b.size, 512), Charsets.UTF_8).trimStart('\uFEFF', ' ', '\t', '\r', '\n').lowercase()
        if (head.startsWith("<")) throw DaraXlsxException(Reason.Html)
        throw DaraXlsxException(Reason.NotXlsx)
    }

    // The xml parts of the package by name.
    private fun unzip(bytes: ByteArray): Map<String, ByteArray> {
        val out = HashMap<String, ByteArray>()
        var total = 0L
        try {
            ZipInputStream(ByteArrayInputStream(bytes)).use { zip ->
                val buf = ByteArray(16_384)
                while (true) {
                    val e = zip.nextEntry ?: break
                    // Only XML and relationship entries are buffered; media and other entries are
                    // passed over.
                    if (e.isDirectory || !e.name.endsWith(".xml") && !e.name.endsWith(".rels")) continue
                    val data = ByteArrayOutputStream()
                    while (true) {
                        val n = zip.read(buf)
                        if (n < 0) break
                        data.write(buf, 0, n)
                        total += n
                        // The running total spans all kept entries, so many moderate parts can
                        // also reach the cap.
                        if (total > MAX_UNZIPPED) throw DaraXlsxException(Reason.TooBig)
                    }
                    // A leading slash is removed so names match the "xl/..." keys used by parse; a
                    // repeated name keeps the later entry.
                    out[e.name.removePrefix("/")] = data.toByteArray()
                }
            }
        } catch (e: ZipException) {
            throw DaraXlsxException(Reason.Broken)
        } catch (e: java.io.IOException) {
            throw DaraXlsxException(Reason.Broken)
        }
        // A readable zip with no XML parts is reported as Broken.
        if (out.isEmpty()) throw DaraXlsxException(Reason.Broken)
        return out
    }

    /**
     * Drops any namespace prefix: "x:row" gives "row", a name without a colon stays as is, and
     * null gives an empty string.
     */
    private fun local(name: String?): String = name.orEmpty().substringAfter(':')

    private fun attr(p: XmlPullParser, name: String): String? {
        for (i in 0 until p.attributeCount) {
            val n = p.getAttributeName(i)
            // The bare name or any prefixed form matches, first in attribute order, so "id" finds
            // "r:id" on a sheet element while "sheetId" does not match.
            if (n == name || n.endsWith(":$name")) return p.getAttributeValue(i)
        }
        return null
    }

    /**
     * A null encoding leaves encoding detection to the parser.
     */
    private fun XmlPullParser.open(xml: ByteArray): XmlPullParser = apply { setInput(ByteArrayInputStream(xml), null) }

    /**
     * Each <si> yields exactly one entry in document order, so a cell's shared-string index maps
     * straight into the list; rich-text runs are concatenated and phonetic <rPh> runs are left
     * out.
     */
    private fun sharedStrings(xml: ByteArray, p: XmlPullParser): List<String> {
        p.open(xml)
        val out = ArrayList<String>()
        var cur: StringBuilder? = null
        var inText = false
        var inPhonetic = false
        while (true) {
            when (p.next()) {
                XmlPullParser.END_DOCUMENT -> return out
                XmlPullParser.START_TAG -> when (local(p.name)) {
                    "si" -> cur = StringBuilder()
                    "t" -> inText = true
                    "rPh" -> inPhonetic = true
                }
                XmlPullParser.END_TAG -> when (local(p.name)) {
                    "si" -> { out.add(cur?.toString().orEmpty()); cur = null }
                    "t" -> inText = false
                    "rPh" -> inPhonetic = false
                }
                // Text outside an <si> is ignored because cur is null there.
                XmlPullParser.TEXT -> if (inText && !inPhonetic) cur?.append(p.text)
            }
        }
    }

    // (sheet name, part path) in workbook order.
    private fun sheetsOf(workbook: ByteArray, rels: ByteArray?, newParser: () -> XmlPullParser): List<Pair<String, String>> {
        val targets = HashMap<String, String>()
        if (rels != null) {
            val p = newParser().open(rels)
            while (p.next() != XmlPullParser.END_DOCUMENT) {
                if (p.eventType == XmlPullParser.START_TAG && local(p.name) == "Relationship") {
                    val id = attr(p, "Id") ?: continue
                    val t = attr(p, "Target") ?: continue
                    // Targets are relative to xl/ unless absolute, e.g. "worksheets/sheet2.xml"
                    // becomes "xl/worksheets/sheet2.xml" and "/xl/worksheets/sheet1.xml" becomes
                    // "xl/worksheets/sheet1.xml".
                    targets[id] = if (t.startsWith("/")) t.removePrefix("/") else "xl/" + t.removePrefix("./")
                }
            }
        }
        val out = ArrayList<Pair<String, String>>()
        val p = newParser().open(workbook)
        while (p.next() != XmlPullParser.END_DOCUMENT) {
            if (p.eventType == XmlPullParser.START_TAG && local(p.name) == "sheet") {
                val name = attr(p, "name").orEmpty()
                // Without relationships or a matching id, the path falls back to position, so the
                // third sheet maps to xl/worksheets/sheet3.xml.
                val path = attr(p, "id")?.let { targets[it] } ?: "xl/worksheets/sheet${out.size + 1}.xml"
                out.add(name to path)
            }
        }
        return out
    }

    // Column index of a cell reference: "A1" -> 0, "AB7" -> 27.
    private fun colOf(ref: String): Int {
        var c = 0
        for (ch in ref) {
            if (ch !in 'A'..'Z' && ch !in 'a'..'z') break
            // Letters count in bijective base 26 (A=1 … Z=26) and the first digit ends the scan:
            // "AB7" gives 1·26+2 = 28, minus 1 is 27; a reference with no letters gives -1.
            c = c * 26 + (ch.uppercaseChar() - 'A' + 1)
        }
        return c - 1
    }

    // Rows as (1-based line, column -> text), empty rows left out.
    private fun rowsOf(xml: ByteArray, strings: List<String>, p: XmlPullParser): List<Pair<Int, Map<Int, String>>> {
        p.open(xml)
        val out = ArrayList<Pair<Int, Map<Int, String>>>()
        var line = 0
        var cells: HashMap<Int, String>? = null
        var col = -1
        var type: String? = null
        val value = StringBuilder()
        var inValue = false
        while (true) {
            when (p.next()) {
                XmlPullParser.END_DOCUMENT -> return out
                XmlPullParser.START_TAG -> when (local(p.name)) {
                    "row" -> {
                        // Rows and cells without an r attribute continue from the previous index,
                        // so a sparse sheet keeps its real positions and a compact one is counted
                        // in order.
                        line = attr(p, "r")?.toIntOrNull() ?: (line + 1)
                        cells = HashMap(); col = -1
                    }
                    "c" -> {
                        col = attr(p, "r")?.let { colOf(it) }?.takeIf { it >= 0 } ?: (col + 1)
                        // The value buffer is cleared per cell; formula text is never collected
                        // because only <v> and <t> switch inValue, so a formula cell yields its
                        // cached result.
                        type = attr(p, "t"); value.setLength(0)
                    }
                    "v", "t" -> inValue = true
                }
                XmlPullParser.END_TAG -> when (local(p.name)) {
                    "v", "t" -> inValue = false
                    "c" -> {
                        val raw = value.toString()
                        // Type s looks up the shared string by index, with a bad index giving
                        // empty text; error cells become empty; numbers, booleans and inline
                        // strings are taken as written.
                        val text = when (type) {
                            "s" -> raw.trim().toIntOrNull()?.let { strings.getOrNull(it) }.orEmpty()
                            "e" -> ""
                            else -> raw
                        }.trim()
                        // Blank cells are not stored, so a row of blanks ends up empty and is left
                        // out.
                        if (text.isNotEmpty()) cells?.put(col, text)
                    }
                    "row" -> { cells?.takeIf { it.isNotEmpty() }?.let { out.add(line to it) }; cells = null }
                }
                XmlPullParser.TEXT -> if (inValue) value.append(p.text)
            }
        }
    }

    /**
     * Zero-based column indices of the header; symbol and quantity are required, the rest may be
     * absent.
     */
    private class Columns(
        val symbol: Int, val company: Int?, val quantity: Int,
        val tradable: Int?, val value: Int?, val privateSkipped: Boolean,
    )

    private fun columnsOf(header: Map<Int, String>): Columns? {
        /**
         * Headers are normalized and ordered by column, so each find returns the leftmost match.
         */
        val keys = header.mapValues { normKey(it.value) }.entries.sortedBy { it.key }
        fun find(pred: (String) -> Boolean) = keys.firstOrNull { pred(it.value) }?.key
        val tradable = find { "قابلمعامله" in it || "آزاد" in it }
        /**
         * A missing symbol or quantity column means the row is not a header, which is how read
         * locates it.
         */
        val symbol = find { "نماد" in it } ?: return null
        /**
         * A header with تعداد together with قابلمعامله or آزاد is kept out of quantity and can
         * only be the tradable column.
         */
        val quantity = find { ("تعداد" in it || "مانده" in it) && "قابلمعامله" !in it && "آزاد" !in it } ?: return null
        /**
         * نام counts only as the whole key, and a key that also holds نماد is never taken as the
         * company.
         */
        val company = find { ("شرکت" in it || it == "نام" || "نامسهم" in it || "عنوان" in it) && "نماد" !in it }
        val value = find { "ارزش" in it }
        /**
         * Identifier headers are only detected, to set the flag; their cells are never looked up
         * in read.
         */
        val private = keys.any { k -> listOf("کدملی", "شناسهملی", "کدسهامداری", "کدبورسی").any { it in k.value } }
        return Columns(symbol, company, quantity, tradable, value, private)
    }

    // Latin digits, no thousands separators; "(12)" is negative.
    private fun number(s: String?): Double? {
        if (s.isNullOrBlank()) return null
        // Persian digits and spaces are handled by normKey, while ASCII commas and Arabic
        // thousands separators are dropped and the Arabic decimal separator becomes a dot:
        // "(۱٬۲۳۴٫۵)" gives -1234.5.
        var t = normKey(s).replace(",", "").replace("٬", "").replace("٫", ".")
        var neg = false
        if (t.startsWith("(") && t.endsWith(")")) { neg = true; t = t.substring(1, t.length - 1) }
        // Unparseable or non-finite text gives null, which callers treat as a missing number.
        val v = t.toDoubleOrNull()?.takeIf { it.isFinite() } ?: return null
        return if (neg) -v else v
    }

    private fun isTotal(s: String?): Boolean {
        val k = normKey(s.orEmpty())
        // Labels match after normalization, so "جمع کل" becomes a key that starts with جمع.
        return k.startsWith("جمع") || k.startsWith("مجموع")
    }

    // The sheet's file, or null when it has no header row.
    private fun read(sheet: String, rows: List<Pair<Int, Map<Int, String>>>): DaraFile? {
        val headerAt = rows.take(HEADER_SCAN_ROWS).indexOfFirst { columnsOf(it.second) != null }
        if (headerAt < 0) return null
        val (headerLine, header) = rows[headerAt]
        // The same header row just passed columnsOf, so this is non-null.
        val cols = columnsOf(header)!!
        val out = ArrayList<DaraRow>()
        val skipped = ArrayList<Pair<Int, DaraSkip>>()
        var fileTotal: Double? = null
        for ((line, cells) in rows.drop(headerAt + 1)) {
            val symbol = cells[cols.symbol].orEmpty()
            val company = cols.company?.let { cells[it] }.orEmpty()
            // Totals are detected by the symbol, the company or the leftmost filled cell, since
            // the label may sit in any of them.
            if (isTotal(symbol) || isTotal(company) || isTotal(cells.entries.minByOrNull { it.key }?.value)) {
                skipped.add(line to DaraSkip.Total)
                // When several total rows have a parseable value, the last one wins.
                cols.value?.let { number(cells[it]) }?.let { fileTotal = it }
                continue
            }
            if (symbol.isBlank()) { skipped.add(line to DaraSkip.NoSymbol); continue }
            val qty = number(cells[cols.quantity])
            // Zero, negative or unreadable quantities skip the row, e.g. "(5)" parses to -5 and is
            // skipped.
            if (qty == null || qty <= 0) { skipped.add(line to DaraSkip.NoQuantity); continue }
            out.add(DaraRow(
                line, symbol, company, qty,
                cols.tradable?.let { number(cells[it]) },
                cols.value?.let { number(cells[it]) },
            ))
        }
        // A header with no holdings below it fails the whole file rather than letting parse try
        // the next sheet.
        if (out.isEmpty()) throw DaraXlsxException(Reason.NoRows)
        // The computed total sums only rows that carry a value: 100, none and 250 give 350; with
        // no values at all it stays null, not zero.
        val values = out.mapNotNull { it.valueRial }
        return DaraFile(sheet, headerLine, out, skipped, fileTotal,
            if (values.isEmpty()) null else values.sum(), cols.privateSkipped)
    }
}
