/*
 * Generates dates spaced a fixed number of days apart, starting at eventStartDate, from a rule
 * text such as "Day3". Each query turns dates into day offsets from eventStartDate through
 * daysBetween, then uses the remainder modulo interval to snap onto that grid. Next and previous
 * occurrences step forward or back from the given date onto the grid. Window listings find the
 * first grid date on or after the later of window start and eventStartDate, then add interval
 * repeatedly until past the window end.
 */
package com.example.cal.rules

import com.example.cal.AbstractRule
import com.example.cal.extensions.plusDays
import com.example.cal.rules.utils.DatesList
import kotlinx.datetime.LocalDate

class NthDayRule(ruleText: String?, eventStartDate: LocalDate) :
    AbstractRule(ruleText!!, eventStartDate) {

    /**
     * The whole text must match REGEX, and the digits become the step; for example, "Day7" gives
     * 7.
     */
    private val interval: Int = (REGEX.matchEntire(this.ruleText)
        ?: throw IllegalArgumentException("Invalid NthDayRule format: ${this.ruleText}")).groupValues[1].toInt()

    init {
        require(interval > 0) { "Interval must be greater than 0" }
    }

    override fun ruleToNL(): String = when (interval) {
        1 -> "every day"
        2 -> "every other day"
        else -> "every $interval days"
    }

    override fun occursOn(date: LocalDate?): Boolean {
        if (date == null || date < eventStartDate) return false
        return daysBetween(eventStartDate, date) % interval == 0
    }

    override fun _nextOccurrence(previousDate: LocalDate?): LocalDate {
        val prev = requireNotNull(previousDate)
        if (prev < eventStartDate) return eventStartDate
        val sinceStart = daysBetween(eventStartDate, prev)
        val remainder = sinceStart % interval
        // A remainder of 0 means prev is itself an occurrence, so a full interval is added to move
        // past it. For example, with interval 3 and start Jan 1, prev Jan 5 has remainder 1, so 2
        // days are added, giving Jan 7.
        val daysToAdd = if (remainder == 0) interval else interval - remainder
        return prev.plusDays(daysToAdd)
    }

    override fun _lastOccurrence(nextDate: LocalDate?): LocalDate? {
        val next = requireNotNull(nextDate)
        if (next <= eventStartDate) return null
        // Subtracting 1 keeps the result strictly before next. For example, with interval 3, start
        // Jan 1 and next Jan 7: 6 - 1 = 5, 5 - 2 = 3, giving Jan 4.
        val sinceStart = daysBetween(eventStartDate, next) - 1
        val offset = sinceStart - (sinceStart % interval)
        return eventStartDate.plusDays(offset)
    }

    override fun _occurrencesBetween(windowStartDate: LocalDate?, windowEndDate: LocalDate?): List<LocalDate> {
        val rangeStart = requireNotNull(windowStartDate)
        val rangeEnd = requireNotNull(windowEndDate)
        val result = DatesList(rangeStart, rangeEnd)
        val searchStart = maxOf(eventStartDate, rangeStart)
        var current = firstOccurrenceOnOrAfter(searchStart)
        while (current <= rangeEnd) {
            result.add(current)
            current = current.plusDays(interval)
        }
        return result
    }

    private fun firstOccurrenceOnOrAfter(date: LocalDate): LocalDate {
        // Any date on or before the start resolves to eventStartDate itself, so windows that begin
        // early start from the first occurrence.
        if (date <= eventStartDate) return eventStartDate
        val sinceStart = daysBetween(eventStartDate, date)
        val remainder = sinceStart % interval
        return if (remainder == 0) date else date.plusDays(interval - remainder)
    }

    private fun daysBetween(start: LocalDate, end: LocalDate): Int {
        return (end.toEpochDays() - start.toEpochDays()).toInt()
    }

    companion object {
        val REGEX = Regex("""^Day(\d+)$""")

        fun matches(input: String): Boolean = REGEX.matches(input)
    }
}
