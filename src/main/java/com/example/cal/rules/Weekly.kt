package com.example.cal.rules

import com.example.cal.AbstractRule
import com.example.cal.extensions.minus
import com.example.cal.extensions.plus
import com.example.cal.extensions.plusDays
import kotlinx.datetime.LocalDate

/**
 * `Weekly` / `Weekly<n>` — the event occurs every <n> weeks, counted in 7-day blocks
 * from the event start date. `n` defaults to `1`.
 *
 * Examples: `Weekly` (every week), `Weekly2` (every other week).
 *
 * @property interval The number of weeks between occurrences. Always `>= 1`.
 */
class Weekly(ruleText: String?, eventStartDate: LocalDate) :
    AbstractRule(ruleText!!, eventStartDate) {
    /** `interval` parsed from the trailing integer; defaults to `1` when omitted. */
    private val interval: Int

    init {
        // Validated first, so the text after "Weekly" is only digits or empty, and toInt gets
        // nothing else.
        require(matches(this.ruleText)) { "Invalid WeeklyRule format: ${this.ruleText}" }
        val intervalStr = this.ruleText.substringAfter("Weekly").ifBlank { "1" }
        // Digits too large for an Int throw NumberFormatException here. "Weekly0" passes the regex
        // and is rejected on the next line.
        interval = intervalStr.toInt()
        require(interval >= 1) { "Interval must be a positive integer in WeeklyRule: ${this.ruleText}" }
    }

    override fun ruleToNL(): String = if (interval == 1) "every week" else "every $interval weeks"

    /**
     * The first occurrence strictly after [previousDate]. Weekly anchors on 7-day blocks
     * from [eventStartDate]: if [previousDate] falls inside block `k` (weeks `kn` to
     * `kn+n-1` from the start), the next occurrence is the start of block `k+1`, so a
     * `Weekly2` anchored Monday hops +14 days. A `null` [previousDate], or one before
     * the start date, yields the start date itself.
     */
    override fun _nextOccurrence(previousDate: LocalDate?): LocalDate {
        if (previousDate == null) return eventStartDate
        if (previousDate < eventStartDate) return eventStartDate
        val daysSinceStart = previousDate.minus(eventStartDate)
        // When previousDate is itself an occurrence the remainder is 0, so a full interval is
        // added and the result stays strictly after. Example: Weekly2, previousDate 3 days after
        // start: 14 - 3 = 11, landing on day 14.
        val daysUntilNext = (interval * 7) - (daysSinceStart % (interval * 7))
        return previousDate.plus(daysUntilNext)
    }

    /**
     * The last occurrence strictly before [nextDate]. Mirror of [_nextOccurrence]: the
     * latest block start that is `< nextDate`. A `null` [nextDate], or one not after the
     * start date, yields `null`.
     */
    override fun _lastOccurrence(nextDate: LocalDate?): LocalDate? {
        if (nextDate == null) return null
        if (nextDate <= eventStartDate) return null
        val daysSinceStart = nextDate.minus(eventStartDate)
        // Taking one day off keeps the result strictly before nextDate. Example: Weekly, nextDate
        // 14 days after start: 13 - 13 % 7 = 7, so day 7 rather than day 14.
        val dayBeforeOffset = daysSinceStart - 1
        val lastOccurrenceOffset = dayBeforeOffset -
            (dayBeforeOffset % (interval * 7))
        return eventStartDate.plusDays(lastOccurrenceOffset)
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
        val occurrences = mutableListOf<LocalDate>()
        // first occurrence, as _nextOccurrence is exclusive
        val firstOccurrence = if (eventStartDate >= windowStartDate) {
            eventStartDate
        } else {
            // Starting one day earlier lets an occurrence on windowStartDate itself be included.
            _nextOccurrence(windowStartDate.plus(-1))
        }
        var currentDate = firstOccurrence
        while (currentDate <= windowEndDate) {
            occurrences += currentDate
            currentDate = _nextOccurrence(currentDate)
        }
        return occurrences
    }

    public companion object {
        /** Validates `Weekly` or `Weekly<n>`; the integer captures into group 1. */
        public val REGEX: Regex = "^Weekly(\\d*)$".toRegex()

        /**
         * Whether [input] is a well-formed `Weekly` / `Weekly<n>` rule.
         *
         * @param input The rule text to check.
         * @return `true` if [input] matches, else `false`.
         */
        public fun matches(input: String): Boolean = REGEX.matches(input)
    }
}
