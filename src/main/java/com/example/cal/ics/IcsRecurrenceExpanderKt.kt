@file:JvmName("IcsRecurrenceExpanderKt")

package com.example.cal.ics

import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.daysUntil
import kotlinx.datetime.plus

/** Number of days in the given month. */
internal fun lengthOfMonth(year: Int, month: Int): Int {
    val first = LocalDate(year, month, 1)
    // This counts the days to the first of the next month, so leap Februaries give 29 and December
    // rolls into the next year.
    return first.daysUntil(first.plus(1, DateTimeUnit.MONTH))
}

/** `year-month-day`, or null when the month has fewer days than [day]. */
internal fun dateOrNull(year: Int, month: Int, day: Int): LocalDate? =
    if (day <= lengthOfMonth(year, month)) LocalDate(year, month, day) else null
