package com.example.cal

import kotlinx.datetime.DayOfWeek

/**
 * Day-of-week configuration for the calendar. A week has seven days: those
 * listed in [weekdays] are weekdays, the rest are weekend days.
 */
data class WeekConfig(
    /** The day the week starts on. */
    val weekStart: DayOfWeek = DayOfWeek.MONDAY,
    /** The subset of the seven days that count as weekdays. */
    val weekdays: Set<DayOfWeek> = setOf(
        DayOfWeek.MONDAY,
        DayOfWeek.TUESDAY,
        DayOfWeek.WEDNESDAY,
        DayOfWeek.THURSDAY,
        DayOfWeek.FRIDAY,
    ),
) {
    /** The days of the week that are not weekdays — the weekend days. */
    val weekendDays: Set<DayOfWeek> get() = DayOfWeek.entries.toSet() - weekdays
}
