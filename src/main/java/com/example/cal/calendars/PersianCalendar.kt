/*
 * Computes Persian years and months by arithmetic alone. yearStart finds the fixed day that opens
 * a year by counting from one anchor year: 365 days per year plus the leap days in between.
 * monthsOf and yearOf both rely on that value.
 */
package com.example.cal.calendars

import kotlinx.datetime.LocalDate

// Arithmetic Persian calendar with a 33-year leap cycle.
object PersianCalendar : CalendarSystem {
    private const val ANCHOR_YEAR = 1404
    private const val ANCHOR_START = 739331
    private val LEAP_YEARS_IN_CYCLE = setOf(1, 5, 9, 13, 17, 22, 26, 30)

    /**
     * floorMod keeps the cycle position in 0..32 for zero and negative years too.
     */
    fun isLeap(year: Int) = Math.floorMod(year, 33) in LEAP_YEARS_IN_CYCLE

    override val monthNames = listOf(
        "Farvardin",
        "Ordibehesht",
        "Khordad",
        "Tir",
        "Mordad",
        "Shahrivar",
        "Mehr",
        "Aban",
        "Azar",
        "Dey",
        "Bahman",
        "Esfand",
    ).mapIndexed { index, name -> name to MonthLabel(index + 1) }.toMap()

    override fun monthsOf(year: Int): List<CalendarMonth> {
        val lengths = (1..12).map { month ->
            val days = when {
                month <= 6 -> 31
                month <= 11 -> 30
                // Only the twelfth month varies, with 30 days in a leap year and 29 otherwise.
                isLeap(year) -> 30
                else -> 29
            }
            MonthLabel(month) to days
        }
        return monthsFrom(year, yearStart(year), lengths)
    }

    override fun yearOf(date: LocalDate): Int =
        yearContaining(FixedDay.of(date), date.year - 621, ::yearStart)

    private fun yearStart(year: Int): Int =
        ANCHOR_START + 365 * (year - ANCHOR_YEAR) + leapYearsBefore(year) - leapYearsBefore(ANCHOR_YEAR)

    private fun leapYearsBefore(year: Int): Int {
        val cycle = Math.floorDiv(year, 33)
        // Counts leap positions strictly below the remainder; year 35 gives cycle 1, remainder 2,
        // so 8 + 1 = 9.
        return 8 * cycle + LEAP_YEARS_IN_CYCLE.count { it < Math.floorMod(year, 33) }
    }

}
