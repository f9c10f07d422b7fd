/*
 * Produces one date every interval months on the start date's day of month, clamped in shorter
 * months, from text of the form MonthlyN. Dates are located by turning a month into a single index
 * (year * 12 + month - 1), subtracting the start's index and dividing by the interval to get a
 * step number; occurrenceInStep turns a step back into a date. The next, last and membership
 * queries estimate the step from a date's month, then adjust it one step at a time.
 */
package com.example.cal.rules

import com.example.cal.AbstractRule
import com.example.cal.extensions.plusDays
import com.example.cal.ics.lengthOfMonth
import com.example.cal.rules.utils.DatesList
import kotlinx.datetime.LocalDate

class MonthlyRule(
    ruleText: String?,
    eventStartDate: LocalDate,
) : AbstractRule(ruleText!!, eventStartDate) {
    companion object {
        val REGEX = Regex("^Monthly(\\d*)$")

        fun matches(input: String): Boolean = REGEX.matches(input)
    }

    private val interval: Int

    init {
        require(matches(this.ruleText)) { "Invalid MonthlyRule format: ${this.ruleText}" }
        // A bare "Monthly" means every month; "Monthly0" fails the check below, and digits too
        // large for Int make toInt throw NumberFormatException.
        interval = this.ruleText.substringAfter("Monthly").ifBlank { "1" }.toInt()
        require(interval >= 1) {
            "Interval must be a positive integer in MonthlyRule: ${this.ruleText}"
        }
    }

    override fun ruleToNL(): String =
        if (interval == 1) {
            "every month"
        } else {
            "every $interval months"
        }

    override fun _nextOccurrence(previousDate: LocalDate?): LocalDate {
        if (previousDate == null) {
            return eventStartDate
        }
        if (previousDate < eventStartDate) {
            return eventStartDate
        }
        // Integer division gives the step at or before previousDate's month; the loop then moves
        // forward until a date lies strictly after it. Start 2024-01-31, interval 2, previous
        // 2024-03-31: step 1 gives 03-31, not later, so step 2 returns 2024-05-31.
        var steps = (monthIndex(previousDate) - getStartMonthIndex()) / interval
        while (true) {
            val candidate = occurrenceInStep(steps)
            if (candidate > previousDate) {
                return candidate
            }
            steps++
        }
    }

    override fun _lastOccurrence(nextDate: LocalDate?): LocalDate? {
        // Nothing precedes the start date, so null.
        if (nextDate == null || nextDate <= eventStartDate) {
            return null
        }
        var steps = (monthIndex(nextDate) - getStartMonthIndex()) / interval
        // Counts down to step 0, the start date itself, returning the first date strictly before
        // nextDate.
        while (steps >= 0) {
            val candidate = occurrenceInStep(steps)
            if (candidate < nextDate) {
                return candidate
            }
            steps--
        }
        return null
    }

    override fun occursOn(date: LocalDate?): Boolean {
        if (date == null || date < eventStartDate) return false
        val months = monthIndex(date) - getStartMonthIndex()
        // The month gap must be a whole number of intervals and the day must equal the clamped
        // day, so with a start on the 31st and interval 1, April 30 counts while April 29 does
        // not.
        return months % interval == 0 && occurrenceInStep(months / interval) == date
    }

    private fun getStartMonthIndex(): Int = monthIndex(eventStartDate)

    private fun monthIndex(date: LocalDate): Int = date.year * 12 + (date.monthNumber - 1)

    private fun occurrenceInStep(steps: Int): LocalDate {
        val index = getStartMonthIndex() + steps * interval
        val year = Math.floorDiv(index, 12)
        val month = Math.floorMod(index, 12) + 1
        // Each step clamps from the start day afresh, so a start on the 31st is pulled down in
        // shorter months but returns to the 31st in later long months.
        val day = eventStartDate.dayOfMonth.coerceIn(1, lengthOfMonth(year, month))
        return LocalDate(year, month, day)
    }

    override fun _occurrencesBetween(
        windowStartDate: LocalDate?,
        windowEndDate: LocalDate?,
    ): List<LocalDate>? {
        if (windowStartDate == null || windowEndDate == null) {
            return null
        }

        val dates = DatesList(windowStartDate, windowEndDate)

        // A start inside or after the window is the first candidate, even past the window end,
        // where the loop adds nothing; otherwise searching from the day before the window lets
        // windowStartDate itself be included.
        var date: LocalDate? =
            if (eventStartDate >= windowStartDate) {
                eventStartDate
            } else {
                _nextOccurrence(windowStartDate.plusDays(-1))
            }

        while (date != null && date <= windowEndDate) {
            dates.add(date)
            date = _nextOccurrence(date)
        }

        return dates
    }
}
