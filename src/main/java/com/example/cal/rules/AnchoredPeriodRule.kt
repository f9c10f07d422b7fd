package com.example.cal.rules

import com.example.cal.AbstractRule
import com.example.cal.CategoryDateProvider
import com.example.cal.RuleFactory
import com.example.cal.SelectorRef
import com.example.cal.WeekConfig
import com.example.cal.enums.TimeUnit
import com.example.cal.extensions.atEndOfMonth
import com.example.cal.extensions.atEndOfYear
import com.example.cal.extensions.atStartOfMonth
import com.example.cal.extensions.atStartOfYear
import com.example.cal.extensions.minusDays
import com.example.cal.extensions.plusDays
import com.example.cal.extensions.toEndOfWeek
import com.example.cal.extensions.toStartOfWeek
import com.example.cal.rules.utils.occurrenceLabels
import com.example.cal.rules.utils.parseRuleIndices
import com.example.cal.rules.utils.selectByIndices
import kotlinx.datetime.LocalDate

/**
 * A sub-selection rule that picks occurrences of [innerRule] falling within a particular anchor
 * period (containing the anchor of [anchorRule]), optionally trimmed by index.
 *
 * Syntax:
 * - `<rule>__OF__<unit>(<anchorRule>)` — all occurrences in the anchor's period.
 * - `<indices>__<rule>__OF__<unit>(<anchorRule>)` — only the given indexed occurrences.
 */
class AnchoredPeriodRule(
    ruleText: String?,
    eventStartDate: LocalDate,
    weekConfig: WeekConfig = WeekConfig(),
    categoryDateProvider: CategoryDateProvider? = null,
) : AbstractRule(ruleText!!, eventStartDate, weekConfig) {

    private val indices: List<Int>?
    private val innerRule: AbstractRule?
    private val anchorRule: AbstractRule?
    private val period: TimeUnit

    init {
        // Group 1 holds the indices, 2 the inner rule, 3 the unit and 4 the anchor; the lazy inner
        // group splits at the first `__OF__`.
        val match = REGEX.matchEntire(this.ruleText)
            ?: throw IllegalArgumentException("Invalid AnchoredPeriodRule format: ${this.ruleText}")

        // An absent index prefix leaves indices null, meaning every occurrence in the period is
        // kept.
        indices = match.groupValues[1].takeIf { it.isNotEmpty() }?.let { parseRuleIndices(it, "AnchoredPeriodRule") }

        val innerText = match.groupValues[2]
        val anchorText = match.groupValues[4]
        require(RuleFactory.isStructurallyValid(innerText)) { "Invalid inner rule in AnchoredPeriodRule: $innerText" }
        require(RuleFactory.isStructurallyValid(anchorText)) { "Invalid anchor in AnchoredPeriodRule: $anchorText" }

        period = TimeUnit.fromString(match.groupValues[3])
            ?: throw IllegalArgumentException("Invalid period in AnchoredPeriodRule: ${match.groupValues[3]}")

        // The inner rule need only start from the beginning of the anchor's period.
        innerRule = RuleFactory.getRuleForString(innerText, startOfPeriod(eventStartDate), weekConfig, categoryDateProvider)
        anchorRule = RuleFactory.getRuleForString(anchorText, eventStartDate, weekConfig, categoryDateProvider)
    }

    override fun ruleToNL(): String {
        val inner = innerRule?.ruleToNL()?.removePrefix("every ") ?: "day"
        val anchor = anchorRule?.ruleToNL()?.removePrefix("every ")?.removePrefix("on ") ?: "the anchor"
        // A bare weekday name within a week period reads as "the <weekday> in the week of <anchor>".
        if (indices == null && period == TimeUnit.WEEK && inner in WEEKDAY_NAMES) {
            return "the $inner in the week of $anchor"
        }
        val which = if (indices != null) "the ${occurrenceLabels(indices)} " else "every "
        return "$which$inner of the ${period.name.lowercase()} of $anchor"
    }

    override fun selectors(): Set<SelectorRef> =
        (innerRule?.selectors() ?: emptySet()) + (anchorRule?.selectors() ?: emptySet())

    override fun _occurrencesBetween(windowStartDate: LocalDate?, windowEndDate: LocalDate?): List<LocalDate>? {
        if (windowStartDate == null || windowEndDate == null) return null
        val inner = innerRule ?: return emptyList()
        val anchor = anchorRule ?: return emptyList()

        // An anchor may lie outside the window while its period still overlaps it, so widen
        // the anchor scan and re-bucket each hit into its own period before emitting inner matches.
        val reach = anchorReachInDays()
        // Widening by one full period catches anchors outside the window; a MONTH window of 10–20
        // March scans 7 February–20 April, so a 31 March anchor still yields March.
        val anchorDates = anchor._occurrencesBetweenChecked(
            windowStartDate.minusDays(reach),
            windowEndDate.plusDays(reach),
        ) ?: return emptyList()

        val results = mutableSetOf<LocalDate>()
        // Several anchors in one period would repeat the same inner matches, so each period start
        // is evaluated once.
        anchorDates.map { startOfPeriod(it) }.distinct().forEach { periodStart ->
            val occurrences = inner._occurrencesBetweenChecked(periodStart, endOfPeriod(periodStart)) ?: return@forEach
            // Indices count within the whole period, not within the window, so index 1 is the
            // period's first occurrence even if it falls before the window.
            val selected = if (indices != null) selectByIndices(occurrences, indices) else occurrences
            // The period can extend past the window and before the event start, since the inner
            // rule starts at the period start.
            selected.filterTo(results) { it in windowStartDate..windowEndDate && it >= eventStartDate }
        }
        return results.sorted()
    }

    private fun startOfPeriod(date: LocalDate): LocalDate = when (period) {
        TimeUnit.DAY -> date
        TimeUnit.WEEK -> date.toStartOfWeek(weekConfig.weekStart)
        TimeUnit.MONTH -> date.atStartOfMonth()
        TimeUnit.YEAR -> date.atStartOfYear()
    }

    private fun endOfPeriod(periodStart: LocalDate): LocalDate = when (period) {
        TimeUnit.DAY -> periodStart
        TimeUnit.WEEK -> periodStart.toEndOfWeek(weekConfig.weekStart)
        TimeUnit.MONTH -> periodStart.atEndOfMonth()
        TimeUnit.YEAR -> periodStart.atEndOfYear()
    }

    /** Maximum days any `period` anchor can sit from the window it belongs to. */
    private fun anchorReachInDays(): Int = when (period) {
        // These are the longest spans per unit: seven days, a 31-day month and a 366-day leap
        // year.
        TimeUnit.DAY -> 0
        TimeUnit.WEEK -> 7
        TimeUnit.MONTH -> 31
        TimeUnit.YEAR -> 366
    }

    override fun _nextOccurrence(previousDate: LocalDate?): LocalDate? {
        var from = requireNotNull(previousDate).plusDays(1)
        // Ten chunks of 367 inclusive days cover 3670 days; no match in that span yields null.
        repeat(SEARCH_CHUNKS) {
            val to = from.plusDays(CHUNK_DAYS)
            _occurrencesBetween(from, to)?.firstOrNull()?.let { return it }
            from = to.plusDays(1)
        }
        return null
    }

    companion object {
        private const val CHUNK_DAYS = 366
        private const val SEARCH_CHUNKS = 10

        /** Index part: a signed number or a range such as `25..-1`, optionally in parentheses. */
        private const val WHICH = """\(?[-+0-9.]+(?:\.\.[-+0-9]+)?\)?|[-+]?\d+"""
        /**
         * Matched against the inner text after "every " is stripped.
         */
        private val WEEKDAY_NAMES =
            setOf("Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday")
        // Indices are optional.
        val REGEX = Regex("""^(?:($WHICH)__)?(.+?)__OF__(DAY|WEEK|MONTH|YEAR)\((.+)\)$""")

        fun matches(input: String): Boolean = REGEX.matches(input)
    }
}
