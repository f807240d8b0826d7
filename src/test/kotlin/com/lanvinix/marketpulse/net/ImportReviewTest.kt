package com.lanvinix.marketpulse.net

import android.util.Xml
import com.lanvinix.marketpulse.util.Jalali
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * J11's review of a broker file: each merged row is matched on the market board (a misspelt
 * symbol only gets a suggestion), pre-selected to add only when nothing of it is held, and its
 * typed price and buy date are checked before the save may send it.
 */
@RunWith(RobolectricTestRunner::class)
class ImportReviewTest {
    @Test
    fun rowsAreMatchedPreselectedAndChecked() {
        val file = DaraXlsx.parse(daraXlsx(listOf(
            listOf("نماد", "نام شرکت", "تعداد سهم"),
            listOf("فولاد", "فولاد مبارکه", "1,000"),
            listOf("كگل", "گل گهر", "40"),
            listOf("کگل", "گل گهر", "10"),
            listOf("وبملتت", "بانک ملت", "5"),
        ))) { Xml.newPullParser() }
        val lines = mergeDaraRows(file.rows)
        assertEquals(listOf(1000.0, 50.0, 5.0), lines.map { it.quantity })

        val board = BoardIndex(listOf(BoardSymbol("فولاد", "فولاد مبارکه اصفهان"), BoardSymbol("کگل", "گل گهر"), BoardSymbol("وبملت", "بانک ملت")))
        val resolved = lines.map { board.exact(it.fileSymbol) }
        assertEquals(listOf("فولاد", "کگل", null), resolved.map { it?.name })
        assertEquals(listOf("وبملت"), board.suggest(lines[2].fileSymbol, lines[2].company).map { it.name })

        // «کگل» is already held, so only «فولاد» is offered for adding.
        val held = mapOf("کگل" to 20.0)
        assertEquals(listOf(ImportChoice.Add, ImportChoice.Skip, ImportChoice.Skip),
            resolved.map { defaultChoice(it, held[it?.name] ?: 0.0) })

        assertEquals(25_000.0, importPriceOf(" 25000 "))
        assertNull(importPriceOf("0"))
        assertNull(importPriceOf("100000001"))

        val now = System.currentTimeMillis()
        val (y, m, d) = Jalali.jalaliAt(now)
        assertEquals(ImportDate.Empty, importDateOf("", " ", "", now))
        assertEquals(ImportDate.At(now), importDateOf("$y", "$m", "$d", now))
        assertEquals(ImportDate.Invalid, importDateOf("${y + 1}", "$m", "$d", now))
        assertEquals(ImportDate.Invalid, importDateOf("$y", "13", "1", now))
    }
}

/** A Dara-like report: the header and one row per symbol, in inline strings. */
internal fun daraXlsx(rows: List<List<String>>): ByteArray {
    val data = rows.mapIndexed { i, cells ->
        "<row r=\"${i + 1}\">" + cells.mapIndexed { j, v ->
            """<c r="${'A' + j}${i + 1}" t="inlineStr"><is><t>$v</t></is></c>"""
        }.joinToString("") + "</row>"
    }.joinToString("")
    val out = ByteArrayOutputStream()
    ZipOutputStream(out).use { z ->
        for ((name, text) in listOf(
            "xl/workbook.xml" to """<workbook><sheets><sheet name="دارایی"/></sheets></workbook>""",
            "xl/worksheets/sheet1.xml" to "<worksheet><sheetData>$data</sheetData></worksheet>",
        )) { z.putNextEntry(ZipEntry(name)); z.write(text.toByteArray()); z.closeEntry() }
    }
    return out.toByteArray()
}
