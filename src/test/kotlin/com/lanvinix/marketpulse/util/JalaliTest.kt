/*
 * Tests the Jalali date helpers and importDateOf against known Gregorian and Jalali pairs. Dates
 * are converted in both directions, with leap-year Esfand 30 and out-of-range months and days
 * rejected. ISO instants are placed on days in the +03:30 display zone. Unparseable input gives an
 * empty stamp or null. importDateOf classifies year, month and day strings into At, Invalid or
 * Empty, relative to a given now.
 */
package com.lanvinix.marketpulse.util

import com.lanvinix.marketpulse.net.ImportDate
import com.lanvinix.marketpulse.net.importDateOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class JalaliTest {
    // Display-zone (+03:30) midnight of a Gregorian date.
    private fun midnight(isoDate: String) = Jalali.epochOfIso(isoDate + "T00:00:00+03:30")!!

    @Test
    fun convertsBothWaysOnKnownDates() {
        val known = mapOf(
            Triple(1403, 1, 1) to "2024-03-20",
            Triple(1402, 12, 29) to "2024-03-19",
            Triple(1399, 12, 30) to "2021-03-20",   // 1399 is a leap year
            Triple(1400, 1, 1) to "2021-03-21",
            Triple(1367, 10, 11) to "1989-01-01",
            Triple(1404, 7, 1) to "2025-09-23",
        )
        for ((j, g) in known) {
            // Each Jalali date must map to midnight of its Gregorian date at +03:30.
            assertEquals(j.toString(), midnight(g), Jalali.jalaliToEpochMs(j.first, j.second, j.third))
            // 23 hours after midnight is still the same day, so the reverse lookup is checked near
            // the day's end.
            assertEquals(g, j, Jalali.jalaliAt(midnight(g) + 23 * 3_600_000L))
        }
        // Esfand 30 exists only in leap years; months and days out of range do not exist.
        assertNull(Jalali.jalaliToEpochMs(1400, 12, 30))
        assertNull(Jalali.jalaliToEpochMs(1403, 13, 1))
        assertNull(Jalali.jalaliToEpochMs(1403, 7, 31))
    }

    @Test
    fun isoTimesFallOnTheDayOfTheDisplayZone() {
        // 20:29:59 UTC is still 23:59:59 on 1399-12-30 at +03:30; one second later it is Nowruz.
        assertEquals("1399/12/30", Jalali.dayStampOfIso("2021-03-20T20:29:59.000Z"))
        assertEquals("1400/01/01", Jalali.dayStampOfIso("2021-03-20T20:30:00Z"))
        assertEquals("1403/01/01 13:30", Jalali.stamp("2024-03-20T10:00:00Z"))
        assertEquals(Jalali.epochOfIso("2024-03-20T10:00:00Z"), Jalali.epochOfIso("2024-03-20T13:30:00+03:30"))
        assertEquals("", Jalali.dayStampOfIso("not a date"))
        // 2023 is not a leap year, so a nonexistent calendar day gives null rather than rolling
        // over.
        assertNull(Jalali.epochOfIso("2023-02-29"))
    }

    @Test
    fun importDatesAreCheckedOnTheJalaliCalendar() {
        // 10:00 UTC is 13:30 on 1403/01/01 at +03:30, so 1403/1/1 is today and 1403/1/2 is in the
        // future.
        val now = Jalali.epochOfIso("2024-03-20T10:00:00Z")!!
        // The current day gives now itself, while a past day (next line) gives that day's
        // midnight.
        assertEquals(ImportDate.At(now), importDateOf("1403", "1", "1", now))
        assertEquals(ImportDate.At(midnight("2021-03-20")), importDateOf("1399", "12", "30", now))
        assertEquals(ImportDate.Invalid, importDateOf("1400", "12", "30", now))
        assertEquals(ImportDate.Invalid, importDateOf("1403", "1", "2", now))   // in the future
        // All-blank fields count as Empty, not Invalid.
        assertEquals(ImportDate.Empty, importDateOf(" ", "", "", now))
    }
}
