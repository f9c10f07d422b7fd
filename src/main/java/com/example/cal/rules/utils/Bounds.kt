package com.example.cal.rules.utils

import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime

/**
 * Optional limits on generated recurrence occurrences: a date range ([start], [end]),
 * a maximum number of occurrences ([count]) and a time-of-day range ([startTime],
 * [endTime]). [NONE] sets none of them.
 */
data class Bounds(val start: LocalDate? = null, val end: LocalDate? = null, val count: Int? = null, val startTime: LocalTime? = null, val endTime: LocalTime? = null) {
    companion object { val NONE = Bounds() }
    /**
     * Only start, end and count are checked. A Bounds with just startTime or endTime still reports
     * empty.
     */
    val isEmpty: Boolean get() = start == null && end == null && count == null
}
