package com.example.cal.calendars

import com.example.cal.extensions.plusDays
import kotlinx.datetime.LocalDate

/**
 * A calendar system whose months map onto ISO dates.
 */
interface CalendarSystem {
    /** Whether this calendar names month halves; false by default. */
    val namesHalves: Boolean get() = false

    /** The names the [month] is known by; by default just its label. */
    fun namesOf(month: CalendarMonth): Set<MonthLabel> = setOf(month.label)

    /** The months of [year], in order. */
    fun monthsOf(year: Int): List<CalendarMonth>

    /** The calendar year [date] falls in. */
    fun yearOf(date: LocalDate): Int

    /** The day reckoning of this calendar, or null when there isn't one. */
    val dayReckoning: DayReckoning? get() = null

    /** The range of dates this calendar covers, or null when it isn't bounded. */
    val coverage: ClosedRange<LocalDate>? get() = null

    /** Month labels by name; empty by default. */
    val monthNames: Map<String, MonthLabel> get() = emptyMap()

    /** The days of [month] as (date, 1-based day-of-month). */
    fun daysOf(month: CalendarMonth): List<Pair<LocalDate, Int>> =
        (0 until month.length).map { month.start.plusDays(it) to it + 1 }
}

/** The last month of [date]'s year starting on or before [date]. */
fun CalendarSystem.monthContaining(date: LocalDate): CalendarMonth
        = monthsOf(yearOf(date)).last { it.start <= date }
/**
 * monthContaining throws NoSuchElementException when no month of the date's year starts on or
 * before the date.
 */
fun CalendarSystem.dateOf(date: LocalDate): CalendarDate {
    val month = monthContaining(date)
    // The day is 1-based: the month's start date gives 1, the day after it 2.
    return CalendarDate(month.year, month.label,
        FixedDay.of(date) - FixedDay.of(month.start) + 1)
}
