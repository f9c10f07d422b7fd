package com.example.cal.rules

import com.example.cal.AbstractRule
import com.example.cal.enums.MissingDayPolicy
import com.example.cal.extensions.lengthOfMonth
import com.example.cal.extensions.minusDays
import com.example.cal.extensions.plusDays
import com.example.cal.rules.utils.DatesList
import com.example.cal.rules.utils.monthFreq
import com.example.cal.rules.utils.ordinal
import com.example.cal.rules.utils.shortMonthNote

import kotlin.math.max

import kotlinx.datetime.LocalDate

/**
 * Fires on one day of every Nth month, with the cadence counted in absolute months from
 * anchorMonth.
 */
class DayOfMonthRule(
    ruleText: String?,
    eventStartDate: LocalDate
) : AbstractRule(ruleText!!, eventStartDate) {
    private val dayOfMonth: Int
    private val interval: Int
    private val policy: MissingDayPolicy
    /**
     * This is an absolute month index, year * 12 + (month - 1).
     */
    private val anchorMonth: Int

    companion object {
        private const val MAX_ANCHOR_SEARCH_MONTHS = 12

        /**
         * Grammar: `<Day>Month<Interval?>[(Policy)?]`.
         * - `Month` is a fixed marker.
         * - `Day` is a day of the month or a negative Nth-from-last day such as `-2`.
         * - `Interval` is optional; omitted means `1`.
         * - `Policy` is optional `CLAMP` or `NEXT` for months missing the day:
         *   `31Month(CLAMP)`, `31Month(NEXT)`.
         */
        val REGEX = Regex("^(-?\\d+)Month(\\d*)(?:\\((CLAMP|NEXT)\\))?$")

        fun matches(input: String): Boolean = REGEX.matches(input)
    }

    init {
        val result = REGEX.matchEntire(this.ruleText)
            ?: throw IllegalArgumentException("Invalid MonthlyRule format: $ruleText")

        this.dayOfMonth = result.groupValues[1].toInt()
        // For example, "15Month3" gives 3, and "15Month" gives 1.
        this.interval = result.groupValues[2].ifBlank { "1" }.toInt()
        // The pattern accepts an interval of 0, which is rejected here.
        require(interval >= 1) { "A month interval is at least 1: $ruleText" }
        this.policy = MissingDayPolicy.fromSuffix(result.groupValues[3])
        // Policy and day must be set first, because firstAnchorMonth calls getDateFromMonth. It
        // also reads the constructor argument, not the reassigned start date.
        this.anchorMonth = firstAnchorMonth(eventStartDate)

        // The start date becomes the rule's own date in the anchor month. It falls back to the
        // given date when that month yields no date.
        this.eventStartDate = getDateFromMonth(anchorMonth % 12 + 1, anchorMonth / 12)
            ?: eventStartDate
    }

    /**
     * For example, March 2024 is 2024 * 12 + 2 = 24290.
     */
    private fun absoluteMonth(year: Int, month: Int): Int = (year * 12) + (month - 1)

    /**
     * Positive values stay fixed, and negative values count back from the end of the
     * supplied month. For example, `-2` in a 31-day month is day 30.
     */
    fun getTrueDayOfMonth(baseDate: LocalDate): Int {
        return if (dayOfMonth < 0) dayOfMonth + baseDate.lengthOfMonth() + 1 else dayOfMonth
    }

    /**
     * The rule's date in the given month; [month] outside 1..12 rolls into a neighbouring
     * year. When the day doesn't exist in that month, `SKIP` gives null, `CLAMP` the first
     * or last day, and `NEXT` counts on from the 1st, spilling into an adjacent month.
     */
    fun getDateFromMonth(month: Int, year: Int): LocalDate? {
        val targetMonth = ((month - 1).mod(12)) + 1
        // For example, month 13 of 2024 is January 2025, and month 0 of 2024 is December 2023.
        val targetYear = year + kotlin.math.floor((month - 1) / 12.toDouble()).toInt()
        val firstDayOfTargetMonth = LocalDate(targetYear, targetMonth, 1)
        val calculatedDay = getTrueDayOfMonth(firstDayOfTargetMonth)
        val length = firstDayOfTargetMonth.lengthOfMonth()

        // For example, under NEXT, 31 in April is April 1 plus 30 days, which is May 1. Under
        // NEXT, -31 in February 2023 gives -2, which is Jan 29. Under CLAMP it gives Feb 1.
        return if (calculatedDay in 1..length) {
            LocalDate(targetYear, targetMonth, calculatedDay)
        } else {
            when (policy) {
                MissingDayPolicy.SKIP -> null
                MissingDayPolicy.CLAMP -> LocalDate(targetYear, targetMonth, if (calculatedDay < 1) 1 else length)
                MissingDayPolicy.NEXT -> LocalDate(targetYear, targetMonth, 1).plusDays(calculatedDay - 1)
            }
        }
    }

    override fun ruleToNL(): String {
        val dayDescription = when {
            dayOfMonth == -1 -> "the last day"
            dayOfMonth < -1 -> "the ${ordinal(-dayOfMonth)}-to-last day"
            else -> "the ${ordinal(dayOfMonth)}"
        }
        return "$dayDescription of ${monthFreq(interval)}" + shortMonthNote(policy)
    }

    override fun occursOn(date: LocalDate?): Boolean {
        if (date == null || date < eventStartDate) return false
        val current = absoluteMonth(date.year, date.monthNumber)
        // Under NEXT a month's date can spill into the following month, so the
        // previous month is checked as well.
        return listOf(current - 1, current).any { month -> dateForMonth(month) == date && onCadence(month) }
    }

    private fun searchMonths(from: LocalDate, forwards: Boolean): LocalDate? {
        val step = if (forwards) 1 else -1
        // The search begins one month before from's month when going forwards, and one month after
        // when going backwards. This way a NEXT spill across the month boundary is still seen.
        val start = absoluteMonth(from.year, from.monthNumber) - step
        repeat(searchLimitInMonths() + 1) { offset ->
            val month = start + step * offset
            val date = dateForMonth(month)
            if (date != null && (if (forwards) date > from else date < from) && onCadence(month)) return date
        }
        return null
    }

    /**
     * The % and / split is only correct for a non-negative absolute month.
     */
    private fun dateForMonth(absolute: Int): LocalDate? =
        getDateFromMonth(absolute % 12 + 1, absolute / 12)

    /**
     * Here mod is never negative, so months before the anchor on cadence also match.
     */
    private fun onCadence(absolute: Int): Boolean = (absolute - anchorMonth).mod(interval) == 0

    /**
     * For example, interval 1 searches 72 months.
     */
    private fun searchLimitInMonths(): Int = interval * 12 + 60

    override fun _nextOccurrence(previousDate: LocalDate?): LocalDate? {
        requireNotNull(previousDate)
        // Nothing is returned before eventStartDate.
        return searchMonths(maxOf(previousDate, eventStartDate.minusDays(1)), forwards = true)
    }

    override fun _lastOccurrence(nextDate: LocalDate?): LocalDate? {
        requireNotNull(nextDate)
        // eventStartDate is a hard floor.
        val date = searchMonths(nextDate, forwards = false)
        // An occurrence before the event start is never returned.
        if (date == null || date < eventStartDate) return null
        return date
    }

    override fun _occurrencesBetween(windowStartDate: LocalDate?, windowEndDate: LocalDate?): List<LocalDate> {
        requireNotNull(windowStartDate)
        requireNotNull(windowEndDate)
        val dates = DatesList(windowStartDate, windowEndDate)
        // Start at the event start when it lies in the window; otherwise search forward from
        // the day before the window so an occurrence on the window's first day is included.
        var current = if (eventStartDate >= windowStartDate) {
            // The start date was set to the anchor month's date, so it is itself an occurrence
            // whenever that month had one.
            eventStartDate
        } else {
            val localWindowStart = LocalDate(
                windowStartDate.year,
                windowStartDate.monthNumber,
                max(1, windowStartDate.dayOfMonth)
            )
            _nextOccurrence(localWindowStart.minusDays(1))
        }

        while (current != null && current <= windowEndDate) {
            dates.add(current)
            current = _nextOccurrence(current)
        }

        return dates
    }

    private fun firstAnchorMonth(startDate: LocalDate): Int {
        val start = absoluteMonth(startDate.year, startDate.monthNumber)
        // The first month, from the one before the start onwards, whose date falls on or
        // after the start date; a skipped day can push it past the start month.
        for (offset in -1..MAX_ANCHOR_SEARCH_MONTHS) {
            val candidate = start + offset
            val date = getDateFromMonth(candidate % 12 + 1, candidate / 12)
            if (date != null && date >= startDate) return candidate
        }
        // If no month from one before the start up to 12 after yields a date on or after the
        // start, the start month is the anchor.
        return start
    }
}
