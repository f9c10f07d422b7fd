package com.example.cal.rules

import com.example.cal.AbstractRule
import com.example.cal.WeekConfig
import com.example.cal.enums.DayCode
import com.example.cal.extensions.atEndOfMonth
import com.example.cal.extensions.minusDays
import com.example.cal.extensions.minusWeeks
import com.example.cal.extensions.monthsBetween
import com.example.cal.extensions.plusDays
import com.example.cal.extensions.plusMonths
import com.example.cal.extensions.plusWeeks
import com.example.cal.extensions.toStartOfWeek
import com.example.cal.rules.utils.DatesList
import com.example.cal.rules.utils.fullName
import com.example.cal.rules.utils.monthFreq
import com.example.cal.rules.utils.occurrenceLabel
import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalDate

/**
 * Month-based recurrence by *occurrence position*, written as `<occurrence>[_]<day><interval>`:
 *
 *   2Mon    – the 2nd Monday of the month.
 *   -1Fri2  – the last Friday, every 2nd month.
 *   1_Tue   – the Tuesday in the month's first week.
 *
 * A negative occurrence counts backwards from the end of the month.
 */
class OccurrenceRule(ruleText: String?, eventStartDate: LocalDate, weekConfig: WeekConfig = WeekConfig()) :
    AbstractRule(ruleText!!, eventStartDate, weekConfig) {

    private val occurrence: Int
    private val dayOfWeek: DayOfWeek
    private val interval: Int
    // With "_", the occurrence selects a week of the month instead of the nth matching day.
    private val weekBased: Boolean

    init {
        val match = REGEX.matchEntire(this.ruleText)
            ?: throw IllegalArgumentException("Invalid OccurrenceRule format: ${this.ruleText}")
        occurrence = match.groupValues[1].toInt()
        // The regex accepts 0, so it is rejected here.
        require(occurrence != 0) { "Occurrence is 1-based; 0 is not a valid position: ${this.ruleText}" }
        // An unmatched optional group yields an empty string, so the flag is true only when "_" is
        // present.
        weekBased = match.groupValues[2].length > 0
        dayOfWeek = DayCode.valueOf(match.groupValues[3]).dayOfWeek
        // An empty interval group means every month.
        interval = match.groupValues[4].let { if (it.isBlank()) 1 else it.toInt() }
        // The regex accepts an interval of 0, so it is rejected here.
        require(interval >= 1) { "A month interval is at least 1: ${this.ruleText}" }
    }

    override fun ruleToNL(): String =
        "the ${occurrenceLabel(occurrence)} ${dayOfWeek.fullName()} of ${monthFreq(interval)}"

    override fun occursOn(date: LocalDate?): Boolean {
        if (date == null || date < eventStartDate) return false
        // Both tests must hold: the date is this month's occurrence, and its month is on the
        // interval grid.
        return date == getOccurrenceDateForMonth(date.year, date.monthNumber) && isInInterval(date)
    }

    override fun _nextOccurrence(previousDate: LocalDate?): LocalDate? {
        // Nothing is returned before eventStartDate.
        val prev = maxOf(requireNotNull(previousDate), eventStartDate.minusDays(1))
        var y = prev.year
        var m = prev.monthNumber
        // The search begins in prev's own month, because that month's occurrence may still fall
        // after prev. It gives up and returns null after SEARCH_MONTHS months.
        repeat(SEARCH_MONTHS) {
            val d = getOccurrenceDateForMonth(y, m)
            if (d != null && d > prev && isInInterval(d)) return d
            // advance forward by one month
            m++
            if (m == 13) { m = 1; y++ }
        }
        return null
    }

    override fun _lastOccurrence(nextDate: LocalDate?): LocalDate? {
        val next = requireNotNull(nextDate)
        var y = next.year
        var m = next.monthNumber
        // The search goes back at most 24 months, including next's own month, and returns null
        // otherwise.
        repeat(24) {
            val d = getOccurrenceDateForMonth(y, m)
            // An earlier hit before eventStartDate means every earlier one is too.
            if (d != null && d < next && isInInterval(d)) return d.takeIf { it >= eventStartDate }
            // advance backward by one month
            m--
            if (m == 0) { m = 12; y-- }
        }
        return null
    }

    override fun _occurrencesBetween(windowStartDate: LocalDate?, windowEndDate: LocalDate?): List<LocalDate> {
        val rangeStart = requireNotNull(windowStartDate)
        val rangeEnd = requireNotNull(windowEndDate)
        val out = DatesList(rangeStart, rangeEnd)
        // Stepping by the 1st of each month visits every month the window touches, even a window
        // that starts mid-month. The range check below drops dates outside it.
        var month = LocalDate(rangeStart.year, rangeStart.monthNumber, 1)
        val endMonth = LocalDate(rangeEnd.year, rangeEnd.monthNumber, 1)
        while (month <= endMonth) {
            getOccurrenceDateForMonth(month.year, month.monthNumber)?.let { date ->
                if (date in rangeStart..rangeEnd && date >= eventStartDate && isInInterval(date)) out.add(date)
            }
            month = month.plusMonths(1)
        }
        return out
    }

    /** The Nth occurrence of [dayOfWeek] in (year, month), or null if it doesn't exist. */
    private fun getOccurrenceDateForMonth(year: Int, month: Int): LocalDate? {
        val firstDayOfMonth = LocalDate(year, month, 1)
        return if (weekBased) {
            dayInTargetWeekOfMonth(firstDayOfMonth)
        } else {
            findOccurrenceInMonth(firstDayOfMonth)
        }
    }

    /** The day-of-week target in week [Math.abs(occurrence)] of [firstDayOfMonth]'s month, or null
     *  if that day falls outside the month (possible at month boundaries). Week starts are
     *  anchored at the configured week-start day (see [WeekConfig]). Positive
     *  occurrence → week N (counted from the month's first week-start on or before the 1st);
     *  negative → week -1 is the first week-start on or before the last day. */
    private fun dayInTargetWeekOfMonth(firstDayOfMonth: LocalDate): LocalDate? {
        val lastDayOfMonth = firstDayOfMonth.atEndOfMonth()
        val ws = weekConfig.weekStart
        val weekStart = if (occurrence > 0) {
            // Week 1 starts on or before the 1st, so it may begin in the previous month.
            firstDayOfMonth.toStartOfWeek(ws).plusWeeks(occurrence - 1)
        } else {
            // For -1 this steps back zero weeks, using the week containing the month's last day.
            lastDayOfMonth.toStartOfWeek(ws).minusWeeks(-occurrence - 1)
        }
        for (i in 0..6) {
            val candidate = weekStart.plusDays(i)
            if (candidate.dayOfWeek == dayOfWeek) {
                // Each week holds exactly one candidate. If it falls outside the month, the result
                // is null with no further search.
                return if (candidate in firstDayOfMonth..lastDayOfMonth) candidate else null
            }
        }
        return null
    }

    /** The Nth occurrence of [dayOfWeek] within [firstDayOfMonth]'s month, or null when the month
     *  has fewer than N such days (e.g. a 5th Friday in a month with only four). */
    private fun findOccurrenceInMonth(firstDayOfMonth: LocalDate): LocalDate? {
        val month = firstDayOfMonth.monthNumber
        return if (occurrence > 0) {
            var count = 0
            // Forward scan from the first day of the month.
            var d = firstDayOfMonth
            while (d.monthNumber == month) {
                // Because of short-circuiting, count only advances on matching weekdays.
                if (d.dayOfWeek == dayOfWeek && ++count == occurrence) return d
                d = d.plusDays(1)
            }
            null
        } else {
            // Negative occurrence-of-month: -1 is the last occurrence, -2 the second to last, etc.
            var count = 0
            // Backward scan from the last day of the month.
            var d = firstDayOfMonth.plusMonths(1).minusDays(1)
            while (d.monthNumber == month) {
                // count runs -1, -2, … so it meets a negative occurrence directly.
                if (d.dayOfWeek == dayOfWeek && --count == occurrence) return d
                d = d.minusDays(1)
            }
            null
        }
    }

    private fun isInInterval(date: LocalDate): Boolean =
        monthsBetween(referenceDate(), date) % interval == 0

    /** The event start, whose month is the interval grid's reference. */
    private fun referenceDate(): LocalDate = eventStartDate

    companion object {
        private const val SEARCH_MONTHS = 64

        val REGEX = Regex("""^(-?\d+)(_)?(Mon|Tue|Wed|Thu|Fri|Sat|Sun)(\d*)$""")

        fun matches(input: String): Boolean = REGEX.matches(input)
    }
}
