/*
 * Marks the dates whose calendar month is removed, based on month labels parsed from a LIMIT(...)
 * rule text. The init block turns the tokens into a set of labels. isRemoved compares the names
 * the calendar gives a month against that set, and occursOn, both searches and the window listing
 * all rely on it. Month walks follow calendar.nextMonth through monthsFrom, and the forward
 * searches stop after MAX_MONTHS months.
 */
package com.example.cal.rules

import com.example.cal.AbstractRule
import com.example.cal.calendars.CalendarMonth
import com.example.cal.calendars.CalendarSystem
import com.example.cal.calendars.MonthLabel
import com.example.cal.calendars.MonthTokens
import com.example.cal.calendars.monthContaining
import com.example.cal.extensions.plusDays

import kotlinx.datetime.LocalDate

/**
 * LIMIT(months): a negative rule that removes every date outside the listed
 * months, or, with a leading "!", every date inside them.
 */
class CalendarLimitRule(
    ruleText: String?,
    eventStartDate: LocalDate,
    private val calendar: CalendarSystem,
) : AbstractRule(ruleText!!, eventStartDate) {

    companion object {
        val REGEX: Regex = Regex("^LIMIT\\(([A-Za-z.]+)\\)$")

        /**
         * Caps how many months the searches scan forward, so a rule that removes every month or
         * none still ends; 780 / 12 = 65.
         */
        private const val MAX_MONTHS = 780 // 65 years of months

        /** True when every listed token names a real month in the calendar. */
        fun matches(input: String, calendar: CalendarSystem): Boolean {
            val result = REGEX.matchEntire(input) ?: return false
            val content = result.groupValues[1]
            // Tokens are split on dots, so "Jan.Mar" gives "Jan" and "Mar", and one unknown token
            // makes the whole input fail.
            return content.split(".").all { MonthTokens.labelFor(it.trim(), calendar) != null }
        }
    }

    private val tokens: List<String>

    // "!" prefix inverts the rule: exclude the listed months instead.
    private val excludeListedMonths: Boolean = ruleText!!.startsWith("!")

    private val listed: Set<MonthLabel>

    init {
        val match = REGEX.matchEntire(this.ruleText)
            ?: throw IllegalArgumentException("Invalid LIMIT: ${this.ruleText}")
        val content = match.groupValues[1]
        tokens = content.split(".").map { it.trim() }
        // Duplicate tokens collapse here, while tokens keeps their order and repeats for ruleToNL.
        listed = tokens.map { token ->
            MonthTokens.labelFor(token, calendar)
                ?: throw IllegalArgumentException("No month called $token: ${this.ruleText}")
        }.toSet()
    }

    override val isPositive = false

    /** True when the rule removes the dates of [month]. */
    private fun isRemoved(month: CalendarMonth): Boolean =
        if (excludeListedMonths) calendar.namesOf(month).any { it in listed }
        else calendar.namesOf(month).none { it in listed }

    override fun occursOn(date: LocalDate?): Boolean {
        if (date == null) return false
        // The whole month decides, so every day in one month gets the same answer.
        return isRemoved(calendar.monthContaining(date))
    }

    /**
     * drop(1) skips the rejected date's own month, and the result is the start of the first later
     * month the rule keeps, or the next day if none appears within MAX_MONTHS.
     */
    override fun nextSearchFrom(rejected: LocalDate): LocalDate =
        monthsFrom(calendar, calendar.monthContaining(rejected))
            .drop(1)
            .take(MAX_MONTHS)
            .firstOrNull { !isRemoved(it) }
            ?.start
            ?: rejected.plusDays(1)

    override fun ruleToNL(): String {
        val names = tokens.joinToString(", ") { MonthTokens.describe(it) }
        return if (excludeListedMonths) "excluding $names" else "limited to $names"
    }

    override fun _nextOccurrence(previousDate: LocalDate?): LocalDate? {
        val next = requireNotNull(previousDate).plusDays(1)
        if (occursOn(next)) return next
        // Here next lies in a kept month, so the result is the start of the first later removed
        // month, or null when none appears within MAX_MONTHS.
        return monthsFrom(calendar, calendar.monthContaining(next))
            .drop(1)
            .take(MAX_MONTHS)
            .firstOrNull { isRemoved(it) }
            ?.start
    }

    override fun _occurrencesBetween(windowStartDate: LocalDate?, windowEndDate: LocalDate?): List<LocalDate> {
        requireNotNull(windowStartDate)
        requireNotNull(windowEndDate)
        // Each removed month is expanded into its days and then trimmed to the inclusive window,
        // so a window from Jan 20 to Feb 5, with both months removed, yields only Jan 20 through
        // Feb 5.
        return monthsFrom(calendar, calendar.monthContaining(windowStartDate))
            .takeWhile { it.start <= windowEndDate }
            .filter(::isRemoved)
            .flatMap { month -> (0 until month.length).asSequence().map { month.start.plusDays(it) } }
            .filter { it in windowStartDate..windowEndDate }
            .toList()
    }
}
