package com.example.cal.rules

import com.example.cal.AbstractRule
import com.example.cal.GeoPoint
import com.example.cal.PositionRule
import com.example.cal.RuleClock
import com.example.cal.RuleOutput
import com.example.cal.SelectorRef
import com.example.cal.WeekConfig
import com.example.cal.extensions.plusDays
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone

/**
 * Place-reference wrapper. Splits the window into runs of days at the same place and
 * zone and evaluates, per run, a rule built by [build] for a clock at that place and
 * zone. [probe] supplies the description, the selectors and whether occurrences are named.
 *
 * Place is resolved from the date via clock.placeOn(date). The run grouping assumes
 * "same day → same place/zone"; a place change within a day is not representable.
 */
class PlaceByDateRule(
    ruleText: String,
    eventStartDate: LocalDate,
    weekConfig: WeekConfig,
    private val clock: RuleClock,
    private val build: (RuleClock) -> AbstractRule?,
    private val probe: AbstractRule,
) : AbstractRule(ruleText, eventStartDate, weekConfig), PositionRule {

    /**
     * This is false when probe is not a PositionRule.
     */
    override val namesOccurrences: Boolean get() = (probe as? PositionRule)?.namesOccurrences == true

    override fun ruleToNL(): String = probe.ruleToNL()

    override fun selectors(): Set<SelectorRef> = probe.selectors()

    /**
     * Each run is evaluated by the rule built for its place, and outputs dated outside the run are
     * dropped.
     */
    override fun positionsBetween(start: LocalDate, end: LocalDate): List<RuleOutput> =
        runsBetween(start, end).flatMap { run ->
            (ruleAt(run.where) as? PositionRule)
                ?.positionsBetween(run.from, run.to)
                ?.filter { it.date in run.from..run.to }
                ?: emptyList()
        }

    override fun _occurrencesBetween(
        windowStartDate: LocalDate?,
        windowEndDate: LocalDate?,
    ): List<LocalDate>? {
        // A missing window bound gives null, not an empty list.
        if (windowStartDate == null || windowEndDate == null) return null
        return runsBetween(windowStartDate, windowEndDate).flatMap { run ->
            ruleAt(run.where)?._occurrencesBetweenChecked(run.from, run.to)
                ?.filter { it in run.from..run.to }
                ?: emptyList()
        }
    }

    // Searches forward chunk by chunk, giving up after SEARCH_CHUNKS chunks.
    override fun _nextOccurrence(previousDate: LocalDate?): LocalDate? {
        // The first search, with no previous date, starts at eventStartDate.
        var from = previousDate?.plusDays(1) ?: eventStartDate
        repeat(SEARCH_CHUNKS) {
            // Each chunk spans SEARCH_CHUNK_DAYS days inclusive, so 15 chunks cover 930 days; past
            // that, null is returned.
            val to = from.plusDays(SEARCH_CHUNK_DAYS - 1)
            _occurrencesBetween(from, to)?.firstOrNull()?.let { return it }
            from = to.plusDays(1)
        }
        return null
    }

    // Per-place cache of built rules, so a place that recurs is not rebuilt. Replaced
    // copy-on-write with an immutable map on each addition.
    private data class Where(val place: GeoPoint?, val zone: TimeZone)
    private var built: Map<Where, AbstractRule?> = emptyMap()

    private fun ruleAt(where: Where): AbstractRule? = built.getOrElse(where) {
        /**
         * The built clock keeps the original startTime but fixes the zone and place for the whole
         * run.
         */
        build(RuleClock(clock.startTime, where.zone, where.place)).also {
            // build runs at most once for each distinct place and zone pair.
            built = built + (where to it)
        }
    }

    private class Run(val where: Where, val from: LocalDate, val to: LocalDate)

    private fun whereOn(date: LocalDate) = Where(clock.placeOn(date), clock.timeZoneOn(date))

    /**
     * Runs are contiguous, do not overlap, and cover start..end inclusive. For example, days 1–3
     * at A and days 4–5 at B give the runs A 1..3 and B 4..5.
     */
    private fun runsBetween(start: LocalDate, end: LocalDate): List<Run> {
        val runs = mutableListOf<Run>()
        var runStart = start
        var runWhere = whereOn(start)
        var d = start
        while (d < end) {
            val next = d.plusDays(1)
            val nextWhere = whereOn(next)
            if (nextWhere != runWhere) {
                // A run closes on d, the last day whose place and zone still equal runWhere.
                runs.add(Run(runWhere, runStart, d))
                runStart = next
                runWhere = nextWhere
            }
            d = next
        }
        /**
         * The final run is always added, so at least one run is returned, even when start > end.
         */
        runs.add(Run(runWhere, runStart, end))
        return runs
    }

    private companion object {
        // Forward search in _nextOccurrence: length of a chunk in days and number of chunks.
        const val SEARCH_CHUNK_DAYS = 62

        const val SEARCH_CHUNKS = 15
    }
}
