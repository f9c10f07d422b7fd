/*
 * Gives each year twelve months that start on the first of the month and take their lengths from
 * lengthOfMonth; yearOf returns the date's own year unchanged.
 */
package com.example.cal.calendars

import com.example.cal.extensions.lengthOfMonth
import kotlinx.datetime.LocalDate

/** The Gregorian calendar with English month names. */
object GregorianCalendar : CalendarSystem {
    override val monthNames: Map<String, MonthLabel> = ENGLISH_MONTH_NAMES

    override fun monthsOf(year: Int): List<CalendarMonth> =
        (1..12).map { month ->
            val start = LocalDate(year, month, 1)
            CalendarMonth(year, MonthLabel(month), start, start.lengthOfMonth())
        }

    override fun yearOf(date: LocalDate): Int = date.year
}
