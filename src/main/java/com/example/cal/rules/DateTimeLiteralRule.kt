/*
 * Parses the rule text once into a RuleOutput; every date query compares only at.date, and the
 * time appears only in ruleToNL and positionsBetween.
 */
package com.example.cal.rules

import com.example.cal.AbstractRule
import com.example.cal.PositionRule
import com.example.cal.RuleOutput
import kotlinx.datetime.LocalDate

/**
 * A rule that fires once at a fully-specified `YYYY-MM-DDThh:mm[:ss]` moment.
 *
 * The rule text is parsed once at construction; `at` is the only state.
 */
class DateTimeLiteralRule(
    ruleText: String,
    eventStartDate: LocalDate,
) : AbstractRule(ruleText, eventStartDate), PositionRule {

    companion object {
        val REGEX: Regex = Regex("^(\\d{4}-\\d{2}-\\d{2})T(\\d{2}:\\d{2}(:\\d{2})?)\$")

        /**
         * A text that fits the regex is still rejected when RuleOutput.parseOrNull returns null
         * for it.
         */
        fun matches(input: String): Boolean =
            REGEX.matches(input) && RuleOutput.parseOrNull(input) != null
    }

    val at: RuleOutput = RuleOutput.parse(this.ruleText)

    override fun positionsBetween(start: LocalDate, end: LocalDate): List<RuleOutput> =
        if (at.date in start..end) listOf(at) else emptyList()

    override fun ruleToNL(): String = "at ${at.time} on ${at.date}"

    override fun occursOn(date: LocalDate?): Boolean = date == at.date

    /**
     * A null previous date, or one before at.date, yields at.date; from at.date onward there is no
     * further occurrence.
     */
    override fun _nextOccurrence(previousDate: LocalDate?): LocalDate? =
        if (previousDate != null && previousDate >= at.date) null else at.date

    override fun _occurrencesBetween(windowStartDate: LocalDate?, windowEndDate: LocalDate?): List<LocalDate>? {
        if (windowStartDate == null || windowEndDate == null) return null
        // Outside the window this returns null, not an empty list as positionsBetween does.
        return if (at.date in windowStartDate..windowEndDate) listOf(at.date) else null
    }
}
