/*
 * Turns Hebrew years into dated months and finds the Hebrew year of a date. elapsedDays counts
 * whole days from the number of elapsed months and parts, postponement compares the gaps between
 * neighbouring years, and yearStart adds both to EPOCH. monthsOf then takes the year length from
 * two consecutive starts, picks the variable month lengths from it and hands the ordered list to
 * monthsFrom.
 */
package com.example.cal.calendars

import kotlinx.datetime.LocalDate

/**
 * The Hebrew calendar, computed from the molad and the start-of-year
 * postponements. All pure integer arithmetic.
 */
object HebrewCalendar : CalendarSystem {
    private const val EPOCH = -1_373_427

    /**
     * Several spellings share one label; Adar and AdarII both map to 6, so a plain Adar resolves
     * to the second Adar in leap years.
     */
    override val monthNames: Map<String, MonthLabel> =
        buildMap {
            // Months are numbered from Tishrei. In leap years Adar I is a
            // leap month following Shevat (5), and Adar II keeps Adar's number.
            listOf("Tishrei", "Tishri").forEach { put(it, MonthLabel(1)) }
            listOf("Cheshvan", "Heshvan", "Marcheshvan").forEach { put(it, MonthLabel(2)) }
            listOf("Kislev").forEach { put(it, MonthLabel(3)) }
            listOf("Tevet", "Teves").forEach { put(it, MonthLabel(4)) }
            listOf("Shevat", "Shvat").forEach { put(it, MonthLabel(5)) }
            listOf("AdarI").forEach { put(it, MonthLabel(5, leap = true)) }
            listOf("Adar", "AdarII").forEach { put(it, MonthLabel(6)) }
            listOf("Nisan", "Nissan").forEach { put(it, MonthLabel(7)) }
            listOf("Iyar", "Iyyar").forEach { put(it, MonthLabel(8)) }
            listOf("Sivan").forEach { put(it, MonthLabel(9)) }
            listOf("Tammuz", "Tamuz").forEach { put(it, MonthLabel(10)) }
            listOf("Av").forEach { put(it, MonthLabel(11)) }
            listOf("Elul").forEach { put(it, MonthLabel(12)) }
        }

    /**
     * Seven of the nineteen residues count as leap. Example: 5784 gives 7*5784+1 = 40489 =
     * 19*2131, remainder 0, so the year is leap.
     */
    fun isLeap(year: Int): Boolean = (7 * year + 1).mod(19) < 7

    private fun elapsedDays(year: Int): Int {
        val monthsElapsed = Math.floorDiv(235L * year - 234, 19L)
        val partsElapsed = 12_084L + 13_753L * monthsElapsed
        val days = (29 * monthsElapsed + Math.floorDiv(partsElapsed, 25_920L)).toInt()
        // One day is added when 3*(days+1) mod 7 is 0, 1 or 2.
        return if ((3 * (days + 1)).mod(7) < 3) days + 1 else days
    }

    private fun yearStart(year: Int): Int = EPOCH + elapsedDays(year) + postponement(year)

    private fun postponement(year: Int): Int {
        val previous = elapsedDays(year - 1)
        val current = elapsedDays(year)
        val next = elapsedDays(year + 1)
        return when {
            // The 356-day gap is tested first, so it wins over the 382-day case when both hold.
            next - current == 356 -> 2
            current - previous == 382 -> 1
            else -> 0
        }
    }

    override fun monthsOf(year: Int): List<CalendarMonth> {
        val yearLength = yearStart(year + 1) - yearStart(year)
        // Complete years make Cheshvan long, deficient years make Kislev short.
        val cheshvan = if (yearLength % 10 == 5) 30 else 29
        val kislev = if (yearLength % 10 == 3) 29 else 30
        val adar =
            if (isLeap(year)) {
                listOf(MonthLabel(5, leap = true) to 30, MonthLabel(6) to 29)
            } else {
                listOf(MonthLabel(6) to 29)
            }
        val lengths =
            listOf(
                MonthLabel(1) to 30,        // Tishrei
                MonthLabel(2) to cheshvan,
                MonthLabel(3) to kislev,
                MonthLabel(4) to 29,        // Tevet
                MonthLabel(5) to 30,        // Shevat
            ) + adar +
                listOf(
                    MonthLabel(7) to 30,    // Nisan
                    MonthLabel(8) to 29,    // Iyar
                    MonthLabel(9) to 30,    // Sivan
                    MonthLabel(10) to 29,   // Tammuz
                    MonthLabel(11) to 30,   // Av
                    MonthLabel(12) to 29,   // Elul
                )
        return monthsFrom(year, yearStart(year), lengths)
    }

    /**
     * 3761 plus the Gregorian year is the starting guess given to yearContaining, with yearStart
     * as the boundary function.
     */
    override fun yearOf(date: LocalDate): Int = yearContaining(FixedDay.of(date), 3761 + date.year) { yearStart(it) }
}
