/*
 * Easter-cycle dates for one chosen day and reckoning: the init block validates the rule text
 * through the same regex and argument check that `matches` uses, then fixes `day` and `reckoning`,
 * with defaults for whichever token is absent. Every occurrence method relies on there being
 * exactly one date per year, computed by `dateIn`. Each method looks first in the year of its
 * bound and moves at most one year forward or back. Dates before `eventStartDate` are never
 * returned.
 */
package com.example.cal.rules

import com.example.cal.AbstractRule
import com.example.cal.extensions.minusDays
import com.example.cal.extensions.plusDays
import com.example.cal.rules.utils.easter.EasterCalculator
import com.example.cal.rules.utils.easter.EasterDay
import com.example.cal.rules.utils.easter.EasterReckoning
import kotlinx.datetime.LocalDate

/**
 * `Easter` (Easter Sunday by default) or another day of the Easter cycle,
 * such as `GOOD_FRIDAY`. Two optional arguments, in either order: a [day]
 * token (default Sunday) and a [reckoning] (default `WESTERN`).
 */
class EasterRule(ruleText: String, eventStartDate: LocalDate) : AbstractRule(ruleText, eventStartDate) {

    private val day: EasterDay
    private val reckoning: EasterReckoning

    init {
        // `arguments` returns null only when the text fails REGEX; empty optional groups are
        // dropped, so plain "Easter" yields an empty list and both defaults apply.
        val args = arguments(this.ruleText)
            ?: throw IllegalArgumentException("Invalid EasterRule format: $ruleText")
        // Each token must parse as a day or as a reckoning, with at most one of each, so
        // "Easter(GOOD_FRIDAY, ORTHODOX)" gives counts 1 and 1 against size 2 and passes, while a
        // token that parses as neither leaves the sum short of the size.
        require(areValidArguments(args)) {
            "Easter takes at most one day (e.g. GOOD_FRIDAY) and one reckoning (WESTERN or ORTHODOX): $ruleText"
        }
        // Tokens may come in either order, so each field takes the first token that parses as its
        // kind; validation has already ensured there is at most one of each.
        day = args.firstNotNullOfOrNull(EasterDay::fromToken) ?: EasterDay.SUNDAY
        reckoning = args.firstNotNullOfOrNull(EasterReckoning::fromToken) ?: EasterReckoning.WESTERN
    }

    private fun dateIn(year: Int) = EasterCalculator.dateFor(year, day, reckoning)

    override fun ruleToNL(): String = "on ${reckoning.readablePrefix}${day.readable}"

    override fun occursOn(date: LocalDate?): Boolean {
        if (date == null) return false
        if (date < eventStartDate) return false
        return date == dateIn(date.year)
    }

    override fun _nextOccurrence(previousDate: LocalDate?): LocalDate {
        // The search starts the day after `previousDate` but never before the start date, so
        // passing this year's Easter gives a later `afterDate`, and the fallback below picks next
        // year's date.
        val afterDate = (previousDate?.plusDays(1) ?: eventStartDate).coerceAtLeast(eventStartDate)
        val thisYearsDate = dateIn(afterDate.year)
        return if (thisYearsDate >= afterDate) thisYearsDate else dateIn(afterDate.year + 1)
    }

    override fun _lastOccurrence(nextDate: LocalDate?): LocalDate? {
        // A null bound yields null instead of an unbounded backward search.
        val beforeDate = nextDate?.minusDays(1) ?: return null
        val thisYearsDate = dateIn(beforeDate.year)
        val date = if (thisYearsDate <= beforeDate) thisYearsDate else dateIn(beforeDate.year - 1)
        return date.takeIf { it >= eventStartDate }
    }

    override fun _occurrencesBetween(windowStartDate: LocalDate?, windowEndDate: LocalDate?): List<LocalDate> {
        val requiredStart = requireNotNull(windowStartDate)
        val windowEnd = requireNotNull(windowEndDate)
        // Null bounds throw here; the window is clipped so that dates before the event start are
        // excluded.
        val windowStart = maxOf(requiredStart, eventStartDate)
        // One candidate per year, filtered to the window: a window from 1 Mar 2024 to 1 Apr 2025
        // checks the 2024 and 2025 dates, and the result is in ascending order.
        return (windowStart.year..windowEnd.year)
            .map(::dateIn)
            .filter { it in windowStart..windowEnd }
    }

    companion object {
        val REGEX =
            Regex("^(?:Easter|EASTER)(?:\\(\\s*([A-Za-z_]+)\\s*(?:,\\s*([A-Za-z_]+)\\s*)?\\))?$")

        fun matches(input: String): Boolean = arguments(input)?.let(::areValidArguments) == true

        private fun arguments(input: String): List<String>? =
            REGEX.matchEntire(input)?.groupValues?.drop(1)?.filter { it.isNotEmpty() }

        private fun areValidArguments(arguments: List<String>): Boolean {
            val dayCount = arguments.count { EasterDay.fromToken(it) != null }
            val reckoningCount = arguments.count { EasterReckoning.fromToken(it) != null }
            return dayCount <= 1 && reckoningCount <= 1 && (dayCount + reckoningCount) == arguments.size
        }
    }
}
