package com.example.cal

import com.example.cal.enums.MonthCode
import com.example.cal.extensions.lengthOfMonth
import com.example.cal.extensions.minusDays
import com.example.cal.extensions.plusDays
import kotlinx.datetime.LocalDate

/**
 * Rule text may start with "!" to mark a negative rule. The text is stored without that mark, and
 * toString puts it back.
 */
abstract class AbstractRule(ruleText: String, eventStartDate: LocalDate, weekConfig: WeekConfig = WeekConfig()) {
    // We keep the well-formed variable handy.
    protected var ruleText: String = ruleText

    /**
     * First date that this occurs
     *
     * @return the eventStartDate
     */
    var eventStartDate: LocalDate

    /**
     * Get the week config in force for this rule
     */
    val weekConfig: WeekConfig

    private var positive: Boolean

    /**
     * Is this a positive rule?
     *
     * @return true if positive, otherwise false
     */
    open val isPositive: Boolean
        get() = positive

    init {
        this.eventStartDate = eventStartDate
        this.weekConfig = weekConfig

        // Only one leading "!" is stripped. "!weekly" gives positive=false and ruleText "weekly".
        // "!!weekly" gives ruleText "!weekly". An empty text counts as positive.
        positive = !this.ruleText.startsWith("!")
        this.ruleText = this.ruleText.substring(if (positive) 0 else 1)
    }

    /**
     * Does this rule occur on a particular date?
     *
     * @param date the date to test
     * @return true if it occurs, otherwise false
     */
    open fun occursOn(date: LocalDate?): Boolean {
        // A null date means "does not occur" here, whereas the checked variant throws on null.
        if (date == null) {
            return false
        }
        // Early exit if our target is prior to the start date
        if (this.notInWindow(date, date)) {
            return false
        }
        // A one-day window [date, date]. A null result is treated the same as an empty one.
        val occurrencesBetween: List<LocalDate>? = this._occurrencesBetweenChecked(date, date)
        return occurrencesBetween != null && !occurrencesBetween.isEmpty()
    }

    /**
     * Natural language version of the rule.
     *
     * @return the natural language version of the rule
     */
    abstract fun ruleToNL(): String

    /**
     * Get selectors (signifiers) referenced by this rule.
     *
     * @return an empty set, to be overridden by subclasses
     */
    open fun selectors(): Set<SelectorRef> {
        return emptySet()
    }

    /**
     * Next occurrence after the specified date
     *
     * @param previousDate the date to start from, exclusive
     * @return the next relevant date
     */
    internal abstract fun _nextOccurrence(previousDate: LocalDate?): LocalDate?

    /** Next occurrence with announcement metadata. */
    fun nextOccurrence(previousDate: LocalDate?): RuleOutput? {
        val date: LocalDate? = this._nextOccurrence(previousDate)
        return if (date != null) date.toRuleOutput() else null
    }

    /** Search-advance hook: the next date to test after a rejected
     * candidate. Default +1. */
    open fun nextSearchFrom(rejected: LocalDate): LocalDate = rejected.plusDays(1)

    /** Last relevant occurrence strictly before [nextDate], looked up
     * through [_occurrencesBetween] over the preceding 400 days. */
    internal open fun _lastOccurrence(nextDate: LocalDate?): LocalDate? {
        // Looks back at most 400 days, so an occurrence older than that gives null. The window
        // ends at nextDate minus one day, which excludes nextDate itself.
        if (nextDate == null) return null
        val occurrences: List<LocalDate>? =
            this._occurrencesBetween(nextDate.minusDays(400), nextDate.minusDays(1))
        // Takes the last element of the list. That is the latest date only if _occurrencesBetween
        // returns dates in ascending order.
        return occurrences?.lastOrNull()
    }

    /** Last relevant occurrence strictly before [nextDate], with
     * announcement metadata. */
    fun lastOccurrence(nextDate: LocalDate?): RuleOutput? {
        val date: LocalDate? = this._lastOccurrence(nextDate)
        return if (date != null) date.toRuleOutput() else null
    }

    /**
     * Get occurrences between two dates (inclusive).
     *
     * @param windowStartDate start date, inclusive
     * @param windowEndDate   end date, inclusive
     * @return the dates the rule occurs
     */
    internal abstract fun _occurrencesBetween(
        windowStartDate: LocalDate?,
        windowEndDate: LocalDate?
    ): List<LocalDate>?

    /**
     * Does this rule fall outside a given date range?
     *
     * @param windowStartDate start date
     * @param windowEndDate   end date of defined range, inclusive
     * @return true if a date is missing or the range ends before the eventStartDate
     */
    protected fun notInWindow(windowStartDate: LocalDate?, windowEndDate: LocalDate?): Boolean {
        if (windowStartDate == null || windowEndDate == null) {
            return true
        }
        // Only the window end is compared. A window that starts before eventStartDate but ends on
        // or after it is still in the window.
        return eventStartDate.compareTo(windowEndDate) > 0
    }

    /**
     * Get occurrences between two dates (inclusive).
     *
     * @param windowStartDate start date, inclusive
     * @param windowEndDate   end date, inclusive
     * @return the dates the rule occurs
     */
    fun occurrencesBetween(windowStartDate: LocalDate?, windowEndDate: LocalDate?): List<RuleOutput>? {
        val occurrencesBetween: List<LocalDate>? = _occurrencesBetweenChecked(windowStartDate, windowEndDate)
        return if (occurrencesBetween != null) occurrencesBetween.toRuleOutputs() else null
    }

    /**
     * Checked variant: returns an empty list if the query window ends
     * before the rule's start and throws IllegalArgumentException if the
     * window is invalid (missing or reversed).
     */
    internal fun _occurrencesBetweenChecked(
        windowStartDate: LocalDate?,
        windowEndDate: LocalDate?
    ): List<LocalDate>? {
        // Validation runs before the start-date shortcut, so a null or reversed window throws even
        // when it lies wholly before eventStartDate.
        if (windowStartDate == null || windowEndDate == null) {
            throw IllegalArgumentException("Start and end dates must be provided")
        }
        if (windowStartDate.compareTo(windowEndDate) > 0) {
            throw IllegalArgumentException("Start date must be before end date")
        }
        if (eventStartDate.compareTo(windowEndDate) > 0) {
            return emptyList()
        }
        return this._occurrencesBetween(windowStartDate, windowEndDate)
    }

    /**
     * Return the occurrence within a particular month of the year.
     *
     * @param year  the year
     * @param month the month to use
     * @return the occurrence
     */
    fun occuranceInMonth(year: Int, month: MonthCode): RuleOutput? {
        // Queries the whole month, from day 1 to its last day (February 2024 gives 1..29). It
        // calls _occurrencesBetween directly rather than the checked variant, and returns only the
        // first element.
        val occurrencesBetween: List<LocalDate>? = this._occurrencesBetween(
            LocalDate(year, month.monthNumber, 1),
            LocalDate(year, month.monthNumber, this.monthDays(year, month))
        )
        if (occurrencesBetween != null) {
            val first: LocalDate? = occurrencesBetween.firstOrNull()
            if (first != null) {
                return first.toRuleOutput()
            }
        }
        return null
    }

    /**
     * Return the number of days in the month.
     *
     * @param year  the year to use
     * @param month the month to query
     * @return the number of days
     */
    private fun monthDays(year: Int, month: MonthCode): Int {
        // Uses day 1 only to pick the month. For example, April gives 30.
        return LocalDate(year, month.monthNumber, 1).lengthOfMonth()
    }

    override fun toString(): String {
        // Puts the stripped "!" back so the output matches the original rule text.
        val outputNegation = if (positive) "" else "!"
        return outputNegation + this.ruleText
    }
}
