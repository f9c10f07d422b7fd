package com.example.cal.calendars

import kotlinx.datetime.LocalDate

/**
 * The Julian calendar with English month names. Leap years fall every 4
 * years without the Gregorian century exceptions.
 */
object JulianCalendar : CalendarSystem {
    private val COMMON = listOf(31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31)

    override val monthNames: Map<String, MonthLabel> = ENGLISH_MONTH_NAMES

    /**
     * Works for negative astronomical years, since their multiples of 4 still leave remainder 0.
     */
    fun isLeap(year: Int): Boolean = year % 4 == 0

    override fun monthsOf(year: Int): List<CalendarMonth> {
        // Index 1 is February, which gets 29 days in leap years.
        val lengths = COMMON.mapIndexed { index, days -> MonthLabel(index + 1) to if (index == 1 && isLeap(year)) 29 else days }

        return monthsFrom(year, yearStart(year), lengths)
    }

    override fun yearOf(date: LocalDate): Int = yearContaining(FixedDay.of(date), date.year) { yearStart(it) }

    private fun yearStart(year: Int): Int = FixedDay.ofJulian(year, 1, 1)
}
