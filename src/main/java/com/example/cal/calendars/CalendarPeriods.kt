package com.example.cal.calendars

import com.example.cal.extensions.atEndOfMonth
import com.example.cal.extensions.atEndOfYear
import com.example.cal.extensions.atStartOfMonth
import com.example.cal.extensions.atStartOfYear
import com.example.cal.extensions.minusMonths
import com.example.cal.extensions.minusYears
import com.example.cal.extensions.plusDays
import com.example.cal.extensions.plusMonths
import com.example.cal.extensions.plusYears
import kotlinx.datetime.LocalDate

/**
 * Gregorian dates use the ISO month and year extensions directly; other systems go through their
 * month tables.
 */
private fun CalendarSystem.isGregorian() = this == GregorianCalendar

fun CalendarSystem.startOfMonth(date: LocalDate): LocalDate =
    if (isGregorian()) date.atStartOfMonth() else monthContaining(date).start

/**
 * The last day is start plus length minus one, so a 30-day month starting on the 1st ends on the
 * 30th.
 */
fun CalendarSystem.endOfMonth(date: LocalDate): LocalDate =
    if (isGregorian()) date.atEndOfMonth()
    else monthContaining(date).let { it.start.plusDays(it.length - 1) }

fun CalendarSystem.startOfYear(date: LocalDate): LocalDate =
    if (isGregorian()) date.atStartOfYear() else monthsOf(yearOf(date)).first().start

fun CalendarSystem.endOfYear(date: LocalDate): LocalDate =
    if (isGregorian()) date.atEndOfYear()
    else monthsOf(yearOf(date)).last().let { it.start.plusDays(it.length - 1) }

/** Identifies the month a date falls in. */
fun CalendarSystem.monthKey(date: LocalDate): Any =
    if (isGregorian()) date.year to date.monthNumber
    else monthContaining(date).let { it.year to it.label }

/**
 * Steps one month at a time and keeps the zero-based day offset, clamped to the target month's
 * last day: offset 29 into a 29-day month lands on offset 28. Null when a step passes the
 * calendar's last year.
 */
fun CalendarSystem.plusMonths(date: LocalDate, months: Int): LocalDate? {
    if (isGregorian()) {
        return if (months >= 0) date.plusMonths(months) else date.minusMonths(-months)
    }
    val from = monthContaining(date)
    val dayIndex = (date.toEpochDays() - from.start.toEpochDays())
    var month = from
    repeat(if (months >= 0) months else -months) {
        month = (if (months >= 0) nextMonth(month) else previousMonth(month)) ?: return null
    }
    return month.start.plusDays(dayIndex.coerceAtMost((month.length - 1).toLong()).toInt())
}

fun CalendarSystem.plusYears(date: LocalDate, years: Int): LocalDate? {
    if (isGregorian()) {
        return if (years >= 0) date.plusYears(years) else date.minusYears(-years)
    }
    val from = monthContaining(date)
    val dayIndex = (date.toEpochDays() - from.start.toEpochDays()).toInt()
    val targetMonths = monthsOf(from.year + years)
    // Prefers the same label in the target year, else the month named by the default label with
    // the same number, which may be a skipped (kshaya) month's name carried by another month;
    // null if neither exists, as in a year past a table's end, which has no months.
    val month = targetMonths.firstOrNull { it.label == from.label }
        ?: targetMonths.firstOrNull { MonthLabel(from.label.number) in namesOf(it) }
        ?: return null
    return month.start.plusDays(dayIndex.coerceAtMost(month.length - 1))
}

/** The month after [month], or null when the next year has no months (past a table's end). */
fun CalendarSystem.nextMonth(month: CalendarMonth): CalendarMonth? {
    val months = monthsOf(month.year)
    val index = months.indexOfFirst { it.start == month.start }
    // Past the year's last month, rolls over to the first month of the next year.
    return months.getOrNull(index + 1) ?: monthsOf(month.year + 1).firstOrNull()
}

fun CalendarSystem.previousMonth(month: CalendarMonth): CalendarMonth {
    val months = monthsOf(month.year)
    val index = months.indexOfFirst { it.start == month.start }
    return months.getOrNull(index - 1) ?: monthsOf(month.year - 1).last()
}
