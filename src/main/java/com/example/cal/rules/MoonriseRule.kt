package com.example.cal.rules

import com.example.cal.AbstractRule
import com.example.cal.PositionRule
import com.example.cal.RuleClock
import com.example.cal.RuleOutput
import com.example.cal.extensions.minusDays
import com.example.cal.extensions.plusDays
import com.example.cal.rules.utils.astronomy.MoonEvents
import kotlinx.datetime.LocalDate
import kotlinx.datetime.toLocalDateTime

/**
 * `Moonrise` and `Moonset`: the moments at which the Moon crosses the horizon at the clock's
 * place, each given as a date and time in the clock's time zone. A day may have no such
 * event or more than one. Without a place there are none.
 */
class MoonriseRule(
    ruleText: String,
    eventStartDate: LocalDate,
    clock: RuleClock,
) : AbstractRule(ruleText, eventStartDate), PositionRule {

    /**
     * Only "Moonrise" sets rising. Any text the pattern rejects fails construction instead.
     */
    private val rising = (REGEX.matchEntire(this.ruleText)?.groupValues?.get(1) ?: throw IllegalArgumentException("Not a moon rule: $ruleText")) == "Moonrise"

    private val clock = clock

    companion object {
        val REGEX = Regex("^(Moonrise|Moonset)$")

        private const val SEARCH_STEP_DAYS = 7

        private const val SEARCH_STEPS = 10

        fun matches(input: String): Boolean = REGEX.matches(input)
    }

    override
    fun positionsBetween(start: LocalDate, end: LocalDate): List<RuleOutput> {
        val place = clock.place ?: return emptyList()
        val firstDay = maxOf(start, eventStartDate)
        if (firstDay > end) return emptyList()
        // Each crossing is converted into the clock's zone, so an output's date comes from the
        // crossing's moment, not from the day searched.
        return generateSequence(firstDay) { it.plusDays(1) }
            .takeWhile { it <= end }
            .flatMap { date -> MoonEvents.crossings(date, clock.timeZone, place, rising).asSequence() }
            .map { RuleOutput(it.toLocalDateTime(clock.timeZone).date, it.toLocalDateTime(clock.timeZone).time) }
            .toList()
    }

    override fun occursOn(date: LocalDate?): Boolean = date != null && positionsBetween(date, date).isNotEmpty()

    // Searches week by week, for a limited number of weeks.
    override fun _nextOccurrence(previousDate: LocalDate?): LocalDate? {
        // With no previous date, after is the day before the start, so the search begins at
        // eventStartDate.
        val after = previousDate ?: eventStartDate.minusDays(1)
        var from = maxOf(after.plusDays(1), eventStartDate)
        // Covers at most 10 weeks (70 days) from the first day searched. Anything later gives
        // null.
        repeat(SEARCH_STEPS) {
            positionsBetween(from, from.plusDays(SEARCH_STEP_DAYS - 1))
                .firstOrNull()?.let { return it.date }
            from = from.plusDays(SEARCH_STEP_DAYS)
        }
        return null
    }

    override fun _occurrencesBetween(windowStartDate: LocalDate?, windowEndDate: LocalDate?): List<LocalDate>? {
        val windowStart = windowStartDate ?: return null
        val windowEnd = windowEndDate ?: return null
        // A day with several crossings yields its date once.
        return positionsBetween(windowStart, windowEnd).map { it.date }.distinct()
    }

    override fun ruleToNL(): String {
        return if (rising) "at moonrise" else "at moonset"
    }
}
