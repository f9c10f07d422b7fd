@file:JvmName("FixedDayKt")

package com.example.cal.calendars

/**
 * The year containing [fixed], scanning from [guess] with [yearStart] giving each year's
 * first fixed day.
 */
fun yearContaining(fixed: Int, guess: Int, yearStart: (Int) -> Int): Int {
    var year = guess
    // The guess may fall on either side. yearStart must increase with year, or a loop may never
    // end.
    while (yearStart(year) > fixed) year--
    while (yearStart(year + 1) <= fixed) year++
    return year
}

/** The months of [year], laid end to end from [firstDay] with the given lengths. */
fun monthsFrom(year: Int, firstDay: Int, lengths: List<Pair<MonthLabel, Int>>): List<CalendarMonth> {
    val months = mutableListOf<CalendarMonth>()
    var start = firstDay
    for ((label, length) in lengths) {
        months += CalendarMonth(year, label, FixedDay.toDate(start), length)
        // Each month starts where the previous one ended.
        start += length
    }
    return months
}
