package com.example.cal.extensions

import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalDate

/**
 * Extension functions for calculating differences between dates in various units.
 */

/**
 * Calculates the number of calendar months between two dates.
 * Returns the difference in months (e.g., Jan 15 to Feb 10 = 1 month).
 *
 * @param start The starting date
 * @param end The ending date (or null)
 * @return The number of months between the dates, or 0 if end is null
 */
fun monthsBetween(start: LocalDate, end: LocalDate?): Int {
	if (end == null) return 0

	// Each date becomes one month count (year * 12 + month), so the day of month is ignored:
	// 2024-12-31 to 2025-01-01 gives (2025*12+1) - (2024*12+12) = 1.
	val startMonths = start.year * 12 + start.monthNumber
	val endMonths = end.year * 12 + end.monthNumber
	return endMonths - startMonths
}

/**
 * Calculates the number of whole weeks between two dates.
 * Returns the difference in weeks (e.g., 14 days = 2 weeks).
 *
 * @param start The starting date
 * @param end The ending date (or null)
 * @return The number of weeks between the dates, or 0 if end is null
 */
fun weeksBetween(start: LocalDate, end: LocalDate?): Int {
	if (end == null) return 0

	val startDays = start.toEpochDays()
	val endDays = end.toEpochDays()
	// Integer division truncates toward zero: 13 days gives 1 and -13 days gives -1.
	return ((endDays - startDays) / 7).toInt()
}

/**
 * Calculates the number of weeks between two dates, accounting for week boundaries.
 * Two dates in the same week return 0 weeks apart. A Sunday and the following Sunday
 * return 1 week apart if weekStart is Sunday.
 *
 * This uses week boundaries rather than simple 7-day periods: both dates are first
 * moved back to the start of their week before the difference is taken.
 *
 * @param weekStart The day the week begins (SUNDAY or MONDAY)
 * @param anchor The starting date
 * @param date The ending date
 * @return The number of week boundaries crossed between the dates
 */
fun weeksBetween(weekStart: DayOfWeek, anchor: LocalDate, date: LocalDate): Int {
	val anchorWeekStart = anchor.toStartOfWeek(weekStart)
	val dateWeekStart = date.toStartOfWeek(weekStart)

	// Both dates are week starts, so the difference is always a multiple of 7 and the division
	// below is exact.
	val daysDiff = dateWeekStart.toEpochDays() - anchorWeekStart.toEpochDays()
	return (daysDiff / 7).toInt()
}
