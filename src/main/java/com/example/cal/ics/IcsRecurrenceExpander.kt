package com.example.cal.ics

import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.plus
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime

/**
 * Expands recurring iCalendar events into concrete occurrence dates within a fixed window around
 * today.
 *
 * Occurrences from more than a year back are dropped; a recurring item with nothing inside that
 * year collapses to its most recent occurrence.
 */
object IcsRecurrenceExpander {

    /** Years of future occurrences to realise for a recurring event. */
    const val EXPANSION_YEARS_AHEAD = 2

    /**
     * Years of past occurrences kept for a recurring event. A recurring event with no occurrence
     * this far back or later collapses to its single most recent occurrence.
     */
    const val HISTORY_YEARS_BACK = 1

    /** Cap on the occurrences taken from one rule walk. */
    private const val MAX_OCCURRENCES = 20_000

    /**
     * One event's realised occurrences, plus a flag telling whether its rule recurs sub-daily, in
     * which case only the dates of the several occurrences per day are kept.
     *
     * The flag is `false` for an event without a rule.
     */
    data class Expansion(
        val dates: List<LocalDate>,
        val timesDropped: Boolean,
    )

    /**
     * All occurrence dates realised for one event up to `today + 2 years`, sorted ascending.
     *
     * An event without a rule keeps its dates unconditionally. A recurring event keeps only the
     * dates from one year back onward, or its most recent date if none of them is that recent.
     */
    fun expand(event: IcsEvent, today: LocalDate, timeZone: TimeZone): Expansion {
        val windowEnd = today.plus(EXPANSION_YEARS_AHEAD, DateTimeUnit.YEAR)
        val rule = event.rrule
        // The rule is walked in the event's own zone; each occurrence is then reduced to its date
        // in the parse zone.
        val anchor = Anchor.of(event, timeZone)
        /**
         * Without a rule the event's only base date is its start date, and no walk or zone
         * conversion happens.
         */
        val ruleOccurrences = if (rule != null) anchor.datesOf(rule, windowEnd) else listOf(event.dtStart)

        // Dates from EXDATE and from every EXRULE expanded over the same window are removed.
        val expandedExDates =
            event.exDates.toSet() + event.exRules.flatMap { anchor.datesOf(it, windowEnd, withAnchor = false) }
        /**
         * RDATEs join the rule dates before EXDATE/EXRULE filtering, so an exclusion also removes
         * a matching RDATE. Only the upper bound is applied here; the lower bound applies in
         * recentOf.
         */
        val occurrences = (ruleOccurrences + event.rDates)
            .filter { it <= windowEnd && it !in expandedExDates }
            .distinct()
            .sorted()

        val finite =
            if (rule == null) occurrences
            else recentOf(occurrences, today.plus(-HISTORY_YEARS_BACK, DateTimeUnit.YEAR))
        return Expansion(dates = finite, timesDropped = rule?.isSubDaily() == true)
    }

    /**
     * Keeps occurrences from [historyStart] onward; when there are none, falls back to the single
     * most recent occurrence.
     */
    private fun recentOf(occurrences: List<LocalDate>, historyStart: LocalDate): List<LocalDate> {
        // For example, a yearly rule whose last occurrence was two years ago has nothing here and
        // collapses to that last date.
        val recent = occurrences.filter { it >= historyStart }
        if (recent.isNotEmpty()) return recent
        return listOfNotNull(occurrences.lastOrNull())
    }

    /** The walk's anchor in the source zone, plus enough context to map each occurrence back out. */
    private class Anchor(
        val start: LocalDateTime,
        private val sourceZone: TimeZone?,
        private val parseZone: TimeZone,
    ) {
        /**
         * Parse-zone dates of the anchor (unless [withAnchor] is false) and of the rule's occurrences
         * up to the window end (or `UNTIL`, if earlier), never past `UNTIL`.
         */
        fun datesOf(rule: IcsRRule, windowEnd: LocalDate, withAnchor: Boolean = true): List<LocalDate> {
            val until = rule.until ?: windowEnd
            // The walk runs one day past the smaller of window end and UNTIL. Dates past UNTIL are
            // filtered below, and dates past the window are filtered in expand.
            val searchEnd = minOf(windowEnd, until).plus(1, DateTimeUnit.DAY)
            val walked = RuleWalk(rule, start, searchEnd).occurrences()
            // COUNT is applied to walked steps before the MAX_OCCURRENCES cap, and the anchor
            // prepended below is not counted.
            val counted = rule.count?.let { count -> walked.take(countInDays(rule, count)) } ?: walked
            // The anchor is emitted when asked for, even if the walk also yields it; expand's
            // distinct removes the duplicate.
            return ((if (withAnchor) sequenceOf(start) else emptySequence()) + counted.take(MAX_OCCURRENCES))
                .map(::inParseZone)
                .filter { rule.until?.let { bound -> it <= bound } != false }
                .toList()
        }

        private fun inParseZone(occurrence: LocalDateTime): LocalDate {
            val source = sourceZone ?: return occurrence.date
            return occurrence.toInstant(source).toLocalDateTime(parseZone).date
        }

        companion object {
            fun of(event: IcsEvent, parseZone: TimeZone): Anchor {
                // With no start time the anchor is midnight and has no source zone, so dates pass
                // through unconverted.
                val time = event.startTime ?: return Anchor(LocalDateTime(event.dtStart, LocalTime(0, 0)), null, parseZone)
                val parseZoneStart = LocalDateTime(event.dtStart, time)
                val zone = zoneOf(event.timeZoneId)
                // With an unknown or identical zone, no conversion is done, since there is nothing
                // to map between.
                return if (zone == null || zone == parseZone) Anchor(parseZoneStart, null, parseZone)
                else Anchor(parseZoneStart.toInstant(parseZone).toLocalDateTime(zone), zone, parseZone)
            }

            /**
             * A malformed/unknown zone must not discard the event. The caller intentionally gets only a
             * wall time in this case, because no real conversion target exists.
             */
            private fun zoneOf(id: String?): TimeZone? = when {
                id == null -> null
                id == "UTC" -> TimeZone.UTC
                else -> runCatching { TimeZone.of(id) }.getOrNull()
            }
        }
    }

    /**
     * Turns a `COUNT` into the number of walked steps: for a rule that is not sub-daily, the count is
     * divided by the times per day set by `BYHOUR`, `BYMINUTE` and `BYSECOND`, rounding up.
     * Sub-daily rules keep the count as it is.
     */
    private fun countInDays(rule: IcsRRule, count: Int): Int {
        if (rule.freq.isSubDaily()) return count
        // For example, COUNT=10 with two BYHOUR and three BYMINUTE values gives 6 per day and
        // (10+5)/6 = 2 steps.
        val timesPerDay = maxOf(1, rule.byHours.size) * maxOf(1, rule.byMinutes.size) * maxOf(1, rule.bySeconds.size)
        return (count + timesPerDay - 1) / timesPerDay
    }
}
