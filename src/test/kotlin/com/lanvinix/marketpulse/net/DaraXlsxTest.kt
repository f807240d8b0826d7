/*
 * Builds small xlsx archives in memory and runs DaraXlsx.parse on them with Android's pull parser.
 * The first test checks which rows are read and which are skipped with what cause, the totals, and
 * how mergeDaraRows folds rows sharing a symbol. The second test checks the Reason that
 * DaraXlsxException carries for each kind of unreadable input.
 */
package com.lanvinix.marketpulse.net

import android.util.Xml
import com.lanvinix.marketpulse.net.DaraXlsxException.Reason
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Robolectric supplies android.util.Xml's pull parser.
 */
@RunWith(RobolectricTestRunner::class)
class DaraXlsxTest {
    /**
     * Writes one zip entry per name and text pair, in the order given, with the text as UTF-8
     * bytes.
     */
    private fun zip(vararg parts: Pair<String, String>): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { z ->
            for ((name, text) in parts) { z.putNextEntry(ZipEntry(name)); z.write(text.toByteArray()); z.closeEntry() }
        }
        return out.toByteArray()
    }

    // An Int is a shared-string index, a Long a number.
    private fun cell(ref: String, v: Any) =
        if (v is Int) """<c r="$ref" t="s"><v>$v</v></c>""" else """<c r="$ref"><v>$v</v></c>"""

    // A Dara-like report: a title row, the header on line 3, holdings, a bad line and the total.
    private fun report(): ByteArray {
        // A cell's Int value indexes this list. For example, 12 is the quantity "۱٬۲۰۰" in Persian
        // digits with a separator, and 14 fills the F column, which the parser is expected to skip
        // as private.
        val strings = listOf("گزارش سبد دارایی", "نماد", "نام شركت", "تعداد سهم", "قابل معامله", "ارزش روز (ریال)",
            "کد ملی", "فولاد", "فولاد مباركه", "كگل", "گل گهر", "کگل", "۱٬۲۰۰", "جمع کل", "0012345678")
        val sst = strings.joinToString("") { "<si><t>$it</t></si>" }
        val rows = listOf(
            "<row r=\"1\">${cell("A1", 0)}</row>",
            "<row r=\"3\">${cell("A3", 1)}${cell("B3", 2)}${cell("C3", 3)}${cell("D3", 4)}${cell("E3", 5)}${cell("F3", 6)}</row>",
            "<row r=\"4\">${cell("A4", 7)}${cell("B4", 8)}${cell("C4", 12)}${cell("D4", 1000L)}${cell("E4", 6000000L)}${cell("F4", 14)}</row>",
            "<row r=\"5\">${cell("A5", 9)}${cell("B5", 10)}${cell("C5", 300L)}${cell("E5", 2500000L)}</row>",
            "<row r=\"6\">${cell("A6", 11)}${cell("C6", 50L)}${cell("D6", 50L)}${cell("E6", 500000L)}</row>",
            "<row r=\"7\">${cell("B7", 10)}${cell("C7", 5L)}</row>",
            "<row r=\"8\">${cell("A8", 7)}${cell("C8", 0L)}</row>",
            "<row r=\"9\">${cell("A9", 13)}${cell("E9", 9000000L)}</row>",
        ).joinToString("")
        // The workbook's sheet refers to rId1, and the rels file maps rId1 to
        // worksheets/sheet1.xml.
        return zip(
            "xl/workbook.xml" to """<workbook xmlns:r="http://schemas.openxmlformats.org/officeDocument/2006/relationships"><sheets><sheet name="دارایی" sheetId="1" r:id="rId1"/></sheets></workbook>""",
            "xl/_rels/workbook.xml.rels" to """<Relationships><Relationship Id="rId1" Target="worksheets/sheet1.xml"/></Relationships>""",
            "xl/sharedStrings.xml" to "<sst>$sst</sst>",
            "xl/worksheets/sheet1.xml" to "<worksheet><sheetData>$rows</sheetData></worksheet>",
        )
    }

    /**
     * The parser is handed a factory that makes a fresh pull parser on each call.
     */
    private fun parse(bytes: ByteArray) = DaraXlsx.parse(bytes) { Xml.newPullParser() }

    @Test
    fun readsTheHoldingsSkipsBadLinesAndMergesBySymbol() {
        val f = parse(report())
        assertEquals("دارایی" to 3, f.sheetName to f.headerLine)
        // Rows 7 to 9 are left out. Row 7 has no symbol, row 8 has quantity 0 and row 9 is the
        // total line.
        assertEquals(listOf(4, 5, 6), f.rows.map { it.line })
        assertEquals(DaraRow(4, "فولاد", "فولاد مباركه", 1200.0, 1000.0, 6_000_000.0), f.rows[0])
        assertEquals(listOf(7 to DaraSkip.NoSymbol, 8 to DaraSkip.NoQuantity, 9 to DaraSkip.Total), f.skipped)
        // Both sums are 9,000,000: the file's total line and 6,000,000 + 2,500,000 + 500,000 from
        // the read rows.
        assertEquals(9_000_000.0 to 9_000_000.0, f.fileTotalRial to f.parsedSumRial)
        assertTrue(f.privateColumnSkipped)
        // «كگل» (Arabic kaf) and «کگل» are one symbol: quantities and values add up, tradable
        // only when every chunk has one.
        val merged = mergeDaraRows(f.rows)
        assertEquals(2, merged.size)
        // Row 5 (300, no tradable, 2,500,000) plus row 6 (50, 50, 500,000) gives 350, null,
        // 3,000,000 and 2 sources.
        assertEquals(listOf(350.0, null, 3_000_000.0, 2), merged[1].let { listOf(it.quantity, it.tradable, it.valueRial, it.sources) })
    }

    @Test
    fun namesWhyAFileCannotBeRead() {
        // Returns null when the bytes parse without error.
        fun reason(b: ByteArray) = try { parse(b); null } catch (e: DaraXlsxException) { e.reason }
        assertEquals(Reason.Empty, reason(ByteArray(0)))
        // Leading bytes that the parser classes as OldXls.
        assertEquals(Reason.OldXls, reason(byteArrayOf(0xD0.toByte(), 0xCF.toByte(), 0x11, 0xE0.toByte(), 0xA1.toByte(), 0xB1.toByte(), 0x1A, 0xE1.toByte(), 0)))
        // A byte-order mark and a space before the markup still count as Html.
        assertEquals(Reason.Html, reason("\uFEFF <html><table></table></html>".toByteArray()))
        assertEquals(Reason.NotXlsx, reason("symbol,qty".toByteArray()))
        // A zip without the workbook entries is NotXlsx, the same as plain text.
        assertEquals(Reason.NotXlsx, reason(zip("word/document.xml" to "<w/>")))
        // A valid report cut to 200 bytes counts as Broken, not NotXlsx.
        assertEquals(Reason.Broken, reason(report().copyOf(200)))
        assertEquals(Reason.NoSheet, reason(zip("xl/workbook.xml" to "<workbook><sheets/></workbook>")))
        val noHeader = zip("xl/workbook.xml" to """<workbook><sheets><sheet name="a"/></sheets></workbook>""",
            "xl/worksheets/sheet1.xml" to """<worksheet><sheetData><row r="1"><c r="A1" t="inlineStr"><is><t>نام</t></is></c></row></sheetData></worksheet>""")
        // The sheet's only row holds a single cell, so no header row can be found.
        assertEquals(Reason.NoHeader, reason(noHeader))
    }
}
