/*
 * Computes Easter Sunday arithmetically for either reckoning and offsets it for the feasts tied to
 * it; the Orthodox date is worked out in the Julian calendar and converted through FixedDay.
 */
package com.example.cal.rules.utils.easter

import com.example.cal.calendars.FixedDay
import com.example.cal.extensions.plusDays
import kotlinx.datetime.LocalDate

/** The date of Easter Sunday and of the days fixed from it, as Gregorian dates. */
object EasterCalculator {

    fun easterSunday(year: Int, reckoning: EasterReckoning = EasterReckoning.WESTERN): LocalDate =
        when (reckoning) {
            EasterReckoning.WESTERN -> gregorianEaster(year)
            EasterReckoning.ORTHODOX -> julianEaster(year)
        }

    /** Easter Sunday of [year] in [reckoning], moved by [day]'s offset. */
    fun dateFor(year: Int, day: EasterDay, reckoning: EasterReckoning): LocalDate =
        easterSunday(year, reckoning).plusDays(day.offsetDays)

    /** The Gregorian computus (Meeus, Jones, Butcher). */
    private fun gregorianEaster(year: Int): LocalDate {
        // For 2024 the values are a 10, b 20, c 24, d 5, e 0, f 1, g 6, h 4, i 6, k 0, l 5, m 0
        // and n 123, so the month is 123 / 31 = 3 and the day is 123 % 31 + 1 = 31: March 31.
        val a = year % 19
        val b = year / 100
        val c = year % 100
        val d = b / 4
        val e = b % 4
        val f = (b + 8) / 25
        val g = (b - f + 1) / 3
        val h = (19 * a + b - d - g + 15) % 30
        val i = c / 4
        val k = c % 4
        val l = (32 + 2 * e + 2 * i - h - k) % 7
        val m = (a + 11 * h + 22 * l) / 451
        val n = h + l - 7 * m + 114
        return LocalDate(year, n / 31, n % 31 + 1)
    }

    /** The Julian computus, whose Julian date is turned into the Gregorian one. */
    private fun julianEaster(year: Int): LocalDate {
        // For 2024, d is 25, e is 6 and n is 145, giving Julian April 22, which converts to
        // 2024-05-05.
        val d = (19 * (year % 19) + 15) % 30
        val e = (2 * (year % 4) + 4 * (year % 7) - d + 34) % 7
        val n = d + e + 114
        return FixedDay.toDate(FixedDay.ofJulian(year, n / 31, n % 31 + 1))
    }
}
