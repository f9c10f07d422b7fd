package com.example.cal.rules

import com.example.cal.AbstractRule
import com.example.cal.extensions.plusDays
import com.example.cal.ics.lengthOfMonth
import com.example.cal.rules.utils.DatesList
import kotlinx.datetime.LocalDate

/**
 * `Yearly` / `Yearly<n>` — the event occurs every <n> years on the same month/day as
 * [eventStartDate]. `n` defaults to `1`.
 *
 * Examples: `Yearly` (every year on the same month/day), `Yearly2` (every other year).
 *
 * Occurrences anchor to month/day, so years in which that day does not exist
 * (e.g. February 29 outside leap years) are skipped; the scans in [_nextOccurrence]
 * and [_lastOccurrence] are bounded at [MAX_STEPS] steps.
 *
 * @property interval The number of years between occurrences. Always `>= 1`.
 */
class YearlyRule(ruleText: String?, eventStartDate: LocalDate) :
    AbstractRule(ruleText!!, eventStartDate) {
    /** `interval` parsed from the trailing integer; defaults to `1` when omitted. */
    private val interval: Int

    init {
        // Checked before parsing, so the text after "Yearly" is digits or empty. "Yearly0" passes
        // the regex and is rejected below.
        require(matches(this.ruleText)) { "Invalid YearlyRule format: ${this.ruleText}" }
        val intervalStr = this.ruleText.substringAfter("Yearly").ifBlank { "1" }
        interval = intervalStr.toInt()
        require(interval >= 1) { "Interval must be a positive integer in YearlyRule: ${this.ruleText}" }
    }

    override fun ruleToNL(): String = if (interval == 1) "every year" else "every $interval years"

    /**
     * The first occurrence strictly after [previousDate]. Occurrences land on
     * [eventStartDate]'s month/day in every [interval]-th year counted from
     * `eventStartDate.year`. Scans forward from the step containing [previousDate]'s year,
     * bounded by [MAX_STEPS] steps; returns `null` if none is found within them.
     * A `null` [previousDate], or one before the start date, yields the start date itself.
     */
    override fun _nextOccurrence(previousDate: LocalDate?): LocalDate? {
        if (previousDate == null) return eventStartDate
        if (previousDate < eventStartDate) return eventStartDate

        // find the first candidate and continue in that year until next occurrence is found
        var steps = ((previousDate.year - eventStartDate.year) / interval)
        repeat(MAX_STEPS) {
            // The candidate in the first year may fall on or before previousDate, so it is skipped
            // and the next interval year is tried.
            anniversaryIn(eventStartDate.year + steps * interval)
                ?.takeIf { it > previousDate }
                ?.let { return it }
            steps += 1
        }
        return null
    }

    /**
     * The last occurrence strictly before [nextDate]. Walks occurrence years downward
     * (mirror of [_nextOccurrence]) until an anniversary lands before [nextDate].
     * `null` if [nextDate] is `null`, not after the event start, or no occurrence
     * precedes it within [MAX_STEPS] steps.
     */
    override fun _lastOccurrence(nextDate: LocalDate?): LocalDate? {
        if (nextDate == null || nextDate <= eventStartDate) return null

        // Begins at the occurrence year at or before nextDate's year. That year's anniversary may
        // be on or after nextDate, so the loop walks down.
        var steps = ((nextDate.year - eventStartDate.year) / interval)
        repeat(MAX_STEPS) {
            // A negative step would mean a year before the event start.
            if (steps < 0) return null
            anniversaryIn(eventStartDate.year + steps * interval)
                ?.takeIf { it < nextDate }
                ?.let { return it }
            steps -= 1
        }
        return null
    }

    /**
     * Whether [date] coincides with an occurrence of this rule.
     *
     * [date] is an occurrence if it is not before the event start date, falls on the
     * start date's month/day, and the number of years between is a multiple of [interval].
     * @param date The date to check.
     * @return `true` if this rule occurs on [date].
     */
    override fun occursOn(date: LocalDate?): Boolean {
        if (date == null) return false
        if (date < eventStartDate) return false

        val yearsBetween = date.year - eventStartDate.year
        // Comparing with anniversaryIn checks month and day together. It fails for a February 29
        // start in years without that day.
        return yearsBetween % interval == 0 && anniversaryIn(date.year) == date
    }

    /** The start date's month/day in [year], or `null` if that day does not exist in that year. */
    private fun anniversaryIn(year: Int): LocalDate? {
        val month = eventStartDate.monthNumber
        val day = eventStartDate.dayOfMonth
        // The LocalDate constructor throws for a day the month lacks, so a missing day returns
        // null instead.
        if (day > lengthOfMonth(year, month)) return null
        return LocalDate(year, month, day)
    }

    /**
     * Returns the occurrences of this rule in [windowStartDate; windowEndDate].
     * If [windowStartDate] or [windowEndDate] is null, **this function returns a null**.
     * @param windowStartDate The start date of the window.
     * @param windowEndDate The end date of the window.
     * @return The occurrences of this rule in [windowStartDate; windowEndDate].
     */
    override fun _occurrencesBetween(
        windowStartDate: LocalDate?,
        windowEndDate: LocalDate?
    ): List<LocalDate>? {
        if (windowStartDate == null || windowEndDate == null) return null
        val occurrences = DatesList(windowStartDate, windowEndDate)
        // first occurrence, as _nextOccurrence is exclusive
        val firstOccurrence = if (eventStartDate >= windowStartDate) {
            eventStartDate
        } else {
            // One day earlier, so an occurrence on windowStartDate is included.
            _nextOccurrence(windowStartDate.plusDays(-1)) ?: return occurrences
        }
        var currentDate = firstOccurrence
        while (currentDate <= windowEndDate) {
            occurrences += currentDate
            currentDate = _nextOccurrence(currentDate) ?: break
        }
        return occurrences
    }

    public companion object {
        /** Validates `Yearly` or `Yearly<n>`; the integer captures into group 1. */
        public val REGEX: Regex = "^Yearly(\\d*)$".toRegex()

        /**
         * Whether [input] is a well-formed `Yearly` / `Yearly<n>` rule.
         *
         * @param input The rule text to check.
         * @return `true` if [input] matches, else `false`.
         */
        public fun matches(input: String): Boolean = REGEX.matches(input)

        /** Maximum number of interval steps scanned when searching for an occurrence. */
        private const val MAX_STEPS = 402
    }
}
