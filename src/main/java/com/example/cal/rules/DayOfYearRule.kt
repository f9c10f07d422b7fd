package com.example.cal.rules

import com.example.cal.AbstractRule
import com.example.cal.calendars.CalendarSystem
import com.example.cal.calendars.GregorianCalendar
import com.example.cal.enums.MissingDayPolicy
import com.example.cal.extensions.plusDays
import com.example.cal.rules.utils.ordinal
import com.example.cal.rules.utils.yearFreq
import kotlin.comparisons.maxOf
import kotlinx.datetime.LocalDate

/**
 * Recurrence anchored to a specific day-of-year, e.g. "20Year", "-1Year2".
 *
 * Grammar: [index]Year[interval]([policy])
 *
 * **index**: A positive or negative number indicating the day of the year.
 *            Positive values count from the start of the year (1 = Jan 1,
 *            365 = Dec 31); negative values count from the end (-1 = last
 *            day, -2 = second-to-last, ...).
 *
 * **interval**: Repeat every [interval] years. 1 = every year, 2 = every 2nd year, etc.
 *
 * **policy**: Optional "(CLAMP)" or "(NEXT)" telling how a day missing from a year is handled.
 */
class DayOfYearRule(
    ruleText: String?,
    eventStartDate: LocalDate,
    private val calendar: CalendarSystem = GregorianCalendar,
) : AbstractRule(ruleText!!, eventStartDate) {

    private val day: Int
    private val interval: Int
    private val policy: MissingDayPolicy
    private val referenceYear: Int

    init {
        val match = REGEX.matchEntire(this.ruleText)
            ?: throw IllegalArgumentException("Invalid DayOfYearRule format: ${this.ruleText}")

        day = match.groupValues[1].toInt()
        interval = match.groupValues[2].ifEmpty { "1" }.toInt()
        policy = MissingDayPolicy.fromSuffix(match.groupValues[3])

        // The pattern accepts up to three digits, so the range is narrowed here, and day 0 is
        // rejected.
        require(day != 0 && day in -MAX_DAYS..MAX_DAYS) { "Day of the year out of range: ${this.ruleText}" }
        // The pattern accepts an interval of 0, which is rejected here.
        require(interval >= 1) { "A year interval is at least 1: ${this.ruleText}" }

        referenceYear = calendar.yearOf(eventStartDate)
    }

    /**
     * mod stays non-negative for years before the start year. With start 2021 and interval 2, year
     * 2020 gives 1, so it is skipped.
     */
    private fun onCadence(year: Int): Boolean = (year - referenceYear).mod(interval) == 0

    private fun dateIn(year: Int): LocalDate? {
        if (!onCadence(year)) return null
        val months = calendar.monthsOf(year)
        val first = months.first().start
        // Year length is summed from the calendar's own months, so leap years follow its rules.
        val length = months.sumOf { it.length }
        // Zero-based offset into the year. Day 20 gives 19, and day -1 in a 365-day year gives
        // 364, the last day.
        val index = if (day > 0) day - 1 else length + day // 0-based from start
        if (index in 0 until length) return first.plusDays(index)
        return when (policy) {
            MissingDayPolicy.SKIP -> null
            // A negative index pins to the first day, and an overflowing one pins to the last.
            MissingDayPolicy.CLAMP -> first.plusDays(if (index < 0) 0 else length - 1)
            MissingDayPolicy.NEXT -> first.plusDays(index) // rolls over into the adjacent year
        }
    }

    override fun ruleToNL(): String {
        val base = when {
            day > 0 -> "the ${ordinal(day)} day of the year"
            day == -1 -> "the last day of the year"
            else -> "the ${ordinal(-day)} to last day of the year"
        }
        val cadence = if (interval == 1) "every year" else yearFreq(interval)
        return "$base, $cadence"
    }

    override fun occursOn(date: LocalDate?): Boolean {
        if (date == null || date < eventStartDate) return false
        val year = calendar.yearOf(date)
        // A leniently-placed day (e.g. day 366 in a 365-day year, or 367 in a
        // 366-day leap year) can spill into the following year via plusDays,
        // and one far from the end (e.g. -370) into the previous year, so
        // check this year's slot and both neighbouring years' slots.
        return dateIn(year) == date || dateIn(year - 1) == date || dateIn(year + 1) == date
    }

    override fun _nextOccurrence(previousDate: LocalDate?): LocalDate? {
        requireNotNull(previousDate)
        // The search starts strictly after previousDate and never before the start.
        val from = maxOf(previousDate.plusDays(1), eventStartDate)
        // The scan begins a year early, since a NEXT day can spill forward out of that year. It
        // covers SEARCH_YEARS cadence cycles, then gives up with null.
        for (y in (calendar.yearOf(from) - 1) until (calendar.yearOf(from) - 1 + SEARCH_YEARS * interval)) {
            val candidate = dateIn(y) ?: continue
            if (candidate >= from) return candidate
        }
        return null
    }

    override fun _lastOccurrence(nextDate: LocalDate?): LocalDate? {
        requireNotNull(nextDate)
        // The scan begins a year late, since a NEXT day counted from the end can spill back out of
        // that year.
        for (y in calendar.yearOf(nextDate) + 1 downTo (calendar.yearOf(nextDate) - SEARCH_YEARS * interval + 1)) {
            val candidate = dateIn(y) ?: continue
            // Years are scanned downward, so once a hit lies before the start, every earlier hit
            // would too.
            if (candidate < nextDate) return if (candidate < eventStartDate) null else candidate
        }
        return null
    }

    override fun _occurrencesBetween(windowStartDate: LocalDate?, windowEndDate: LocalDate?): List<LocalDate> {
        requireNotNull(windowStartDate)
        requireNotNull(windowEndDate)
        val from = maxOf(windowStartDate, eventStartDate)
        // A window ending before the start yields no dates.
        if (from > windowEndDate) return emptyList()
        // starts one year early and ends one year late, since a lenient position
        // can spill forward from the previous year, or back from the next, into the window
        return (calendar.yearOf(from) - 1..calendar.yearOf(windowEndDate) + 1)
            .mapNotNull(::dateIn)
            .filter { it in from..windowEndDate }
            .distinct()
            .sorted()
    }

    companion object {
        private const val MAX_DAYS = 385
        // Number of cadence cycles searched when looking for the next or last occurrence
        private const val SEARCH_YEARS = 10
        val REGEX = Regex("^(-?\\d{1,3})Year(\\d*)(?:\\((CLAMP|NEXT)\\))?$")

        fun matches(input: String): Boolean {
            val match = REGEX.matchEntire(input) ?: return false
            val day = match.groupValues[1].toInt()
            // Repeats the constructor's range and interval checks, so a true result passes them
            // too.
            return day != 0 && day in -MAX_DAYS..MAX_DAYS && match.groupValues[2].ifEmpty { "1" }.toInt() >= 1
        }
    }
}
