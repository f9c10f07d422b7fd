package com.example.cal.event

import com.example.cal.AbstractRule
import com.example.cal.CategoryDateProvider
import com.example.cal.PositionRule
import com.example.cal.RuleClock
import com.example.cal.RuleDiagnostics
import com.example.cal.RuleFactory
import com.example.cal.RuleOutput
import com.example.cal.WeekConfig
import com.example.cal.extensions.plusDays
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlin.time.ExperimentalTime

/**
 * Ordered rule engine for a single logical event stream.
 */
@OptIn(ExperimentalTime::class)
class EventEngine(
    val name: String,
    val rules: List<String>,
    val eventStartDate: LocalDate,
    val weekConfig: WeekConfig = WeekConfig(),
    categoryDateProvider: CategoryDateProvider? = null,
    clock: RuleClock = RuleClock.DEFAULT
) {
    private companion object {
        const val MAX_NEXT_OCCURRENCE_ITERATIONS = 50
    }

    /**
     * Strings for which clauseFor returns null are dropped without any error.
     */
    private val ruleObjects: List<AbstractRule> = rules.mapNotNull {
        RuleFactory.clauseFor(it, eventStartDate, weekConfig, categoryDateProvider, clock)
    }

    // Negative rules that name specific occurrences are applied to positions, not to whole days.
    private val dayRules: List<AbstractRule> = ruleObjects.filterNot {
        it.namesOccurrences() && !it.isPositive
    }

    private fun AbstractRule.namesOccurrences(): Boolean =
        this is PositionRule && this.namesOccurrences

    /**
     * Returns the next occurrence on or after [from], or null when no future
     * occurrence can be found.
     *
     * `from` is **inclusive**: if the event first occurs on `from` itself, that
     * date is returned rather than skipped to the following occurrence. To
     * start strictly after a known occurrence `d`, pass `d.plusDays(1)`.
     *
     * The iteration cap is a safety valve for rule combinations where positive
     * candidates and exceptions alternate without converging.
     */
    fun nextOccurrence(from: LocalDate): LocalDate? {
        val dateOptions = dayRules.filter { it.isPositive }
        // Without positive day rules the event occurs only on its start date, unless a rule removes it.
        if (dateOptions.isEmpty()) return if (eventStartDate >= from && dayRules.none { it.occursOn(eventStartDate) }) eventStartDate else null

        var searchFrom = from
        repeat(MAX_NEXT_OCCURRENCE_ITERATIONS) {
            // Earliest date any positive rule can produce; if none has one left, there is no next
            // occurrence.
            val candidate = dateOptions.mapNotNull {
                firstOnOrAfter(it, searchFrom)
            }.minOrNull() ?: return null

            // The last matching rule decides, so later rules override earlier ones, as in
            // positionsBetween.
            val overrider = dayRules.lastOrNull { it.occursOn(candidate) }
            if (overrider == null || overrider.isPositive) return candidate

            // An exception won; resume where that rule says, so the next pass looks past the
            // excluded date.
            searchFrom = overrider.nextSearchFrom(candidate)
        }
        return null
    }

    /**
     * Returns the [n]th occurrence counted from the event start date, or null
     * when it would fall after [ceiling].
     */
    fun nthOccurrence(n: Int, ceiling: LocalDate): LocalDate? {
        require(n >= 1) { "n must be >= 1" }
        var count = 0
        var searchFrom = eventStartDate

        while (true) {
            val next = nextOccurrence(searchFrom) ?: return null
            if (next > ceiling) return null

            count += 1
            if (count == n) return next

            // nextOccurrence is inclusive, so step one day past the hit or it would be counted
            // again.
            searchFrom = next.plusDays(1)
        }
    }

    private fun firstOnOrAfter(rule: AbstractRule, from: LocalDate): LocalDate? =
        if (rule.occursOn(from)) from else rule._nextOccurrence(from)

    /**
     * Calendar dates in [startDate]..[endDate].
     */
    fun occurrencesBetween(startDate: LocalDate, endDate: LocalDate): Set<LocalDate> =
        positionsBetween(startDate, endDate).map { it.date }.toSet()

    /**
     * Calendar positions in [startDate]..[endDate]. [ticksOf] defaults to a
     * single null-time position per date for date-only rules.
     */
    fun positionsBetween(
        startDate: LocalDate,
        endDate: LocalDate,
        ticksOf: (LocalDate) -> List<LocalTime?> = { listOf(null) }
    ): List<RuleOutput> {
        val dateResults = mutableSetOf<LocalDate>()
        val positiveTickResults = mutableSetOf<RuleOutput>()
        val negativeTickResults = mutableSetOf<RuleOutput>()

        // Unlike nextOccurrence, this checks every rule, including ones that name occurrences.
        if (ruleObjects.none(AbstractRule::isPositive) && eventStartDate in startDate..endDate) {
            dateResults += eventStartDate
        }

        // Rules apply in list order, so a later rule undoes an earlier one wherever their dates or
        // positions overlap.
        ruleObjects.forEach { rule ->
            RuleDiagnostics.debug { "Checking rule: $rule" }
            if (rule.namesOccurrences()) {
                val positions = (rule as PositionRule).positionsBetween(startDate, endDate).toSet()
                if (rule.isPositive) {
                    positiveTickResults += positions
                    negativeTickResults -= positions
                } else {
                    negativeTickResults += positions
                    positiveTickResults -= positions
                }
                return@forEach
            }

            // A null result means this rule adds or removes nothing in the range.
            val dates = rule._occurrencesBetweenChecked(startDate, endDate)?.toSet() ?: return@forEach
            if (rule.isPositive) {
                RuleDiagnostics.debug { "Adding dates: $dates" }
                dateResults += dates
                // A later positive day rule lets back in positions that an earlier rule had
                // excluded on those dates.
                negativeTickResults.removeAll { it.date in dates }
            } else {
                RuleDiagnostics.debug { "Removing dates: $dates" }
                dateResults -= dates
                positiveTickResults.removeAll { it.date in dates }
            }
        }

        // One position per tick for each included date, minus the positions excluded by
        // occurrence-naming rules.
        val expanded = dateResults
            .flatMap { date -> ticksOf(date).map { RuleOutput(date, it) } }
            .filterNot { it in negativeTickResults }

        // Positive positions may equal expanded ones, so duplicates are removed before sorting.
        return (expanded + positiveTickResults).distinct().sorted()
    }
}
