/*
 * Evaluates a date rule under a non-default calendar system, written as a keyword wrapping the
 * inner rule text plus optional variant and WAXING/WANING arguments. build parses the text (after
 * dropping a leading "!"), resolves a placed calendar at the given place, and builds the inner
 * rule through RuleFactory under that calendar. If a placed calendar has no place, build uses a
 * NoDaysRule instead. The resulting CalendarRule delegates every query to the inner rule. When the
 * calendar supplies a coverage range, it clips each answer to that range.
 */
package com.example.cal.rules

import com.example.cal.AbstractRule
import com.example.cal.CategoryDateProvider
import com.example.cal.GeoPoint
import com.example.cal.RuleFactory
import com.example.cal.SelectorRef
import com.example.cal.WeekConfig
import com.example.cal.calendars.CalendarSystem
import com.example.cal.calendars.CalendarWrapper
import com.example.cal.calendars.PlacedCalendar
import com.example.cal.extensions.plusDays
import com.example.cal.rules.utils.splitTopLevel
import kotlinx.datetime.LocalDate

/**
 * A null coverage means the calendar is unbounded, and queries pass straight through to the inner
 * rule.
 */
class CalendarRule(
    ruleText: String?,
    eventStartDate: LocalDate,
    private val inner: AbstractRule,
    private val calendarName: String,
    private val coverage: ClosedRange<LocalDate>? = null,
) : AbstractRule(ruleText!!, eventStartDate) {

    override fun ruleToNL(): String = "${inner.ruleToNL()}, by the $calendarName calendar"
    /**
     * The rule counts as positive only when both this wrapper and the inner rule do.
     */
    override val isPositive: Boolean get() = super.isPositive && inner.isPositive
    override fun nextSearchFrom(rejected: LocalDate): LocalDate = inner.nextSearchFrom(rejected)
    override fun selectors(): Set<SelectorRef> = inner.selectors()
    private fun covers(date: LocalDate): Boolean = coverage == null || date in coverage

    override fun occursOn(date: LocalDate?): Boolean =
        date != null && covers(date) && inner.occursOn(date)

    /**
     * The search start is lifted to the day before coverage start. With coverage Jan 10..Mar 31
     * and previousDate Jan 1, the inner search starts after Jan 9, so Jan 10 can be found. A
     * result past Mar 31 is dropped by takeIf.
     */
    override fun _nextOccurrence(previousDate: LocalDate?): LocalDate? {
        if (coverage == null) return inner._nextOccurrence(previousDate)
        // Once previousDate reaches the coverage end, no later covered date can exist.
        if (previousDate == null || previousDate >= coverage.endInclusive) return null
        return inner._nextOccurrence(maxOf(previousDate, coverage.start.plusDays(-1)))
            ?.takeIf { covers(it) }
    }

    /**
     * This mirrors _nextOccurrence: nextDate is capped at the day after coverage end, so the end
     * day itself stays reachable, and results before coverage start are dropped.
     */
    override fun _lastOccurrence(nextDate: LocalDate?): LocalDate? {
        if (coverage == null) return inner._lastOccurrence(nextDate)
        if (nextDate == null || nextDate <= coverage.start) return null
        return inner._lastOccurrence(minOf(nextDate, coverage.endInclusive.plusDays(1)))
            ?.takeIf { covers(it) }
    }

    /**
     * Only the overlap of the window and coverage is passed to the inner rule. For example, a
     * window Apr 1..Apr 30 against coverage ending Mar 31 gives start > end, so the result is an
     * empty list.
     */
    override fun _occurrencesBetween(windowStartDate: LocalDate?, windowEndDate: LocalDate?): List<LocalDate>? {
        if (coverage == null) return inner._occurrencesBetween(windowStartDate, windowEndDate)
        if (windowStartDate == null || windowEndDate == null) return null
        val start = maxOf(windowStartDate, coverage.start)
        val end = minOf(windowEndDate, coverage.endInclusive)
        return if (start > end) emptyList() else inner._occurrencesBetween(start, end)
    }

    companion object {
        /**
         * Group 1 is the calendar keyword and group 2 is everything inside the outer parentheses,
         * including any nested parentheses.
         */
        val REGEX = Regex("""^(${CalendarWrapper.KEYWORDS})\((.+)\)$""")
        /**
         * These are day offsets added to a day number by withHalf.
         */
        private val HALVES = mapOf("WAXING" to 0, "WANING" to 15)
        private val HALF_DATE = Regex("""^(-?\d{1,2})([A-Z][A-Za-z]*)$""")

        fun build(
            input: String,
            eventStartDate: LocalDate,
            weekConfig: WeekConfig = WeekConfig(),
            categoryDateProvider: CategoryDateProvider? = null,
            place: GeoPoint? = null,
        ): AbstractRule? {
            val (wrapper, calendar, inner) = parse(input.removePrefix("!")) ?: return null
            // A placed calendar resolves to null when no place is given, which selects NoDaysRule
            // below.
            val here = if (calendar is PlacedCalendar) { if (place != null) calendar.at(place) else null } else calendar
            val innerRule = when {
                // No place under a placed calendar: the event occurs on no days here.
                here == null -> NoDaysRule(inner, eventStartDate)
                else -> RuleFactory.getRuleForString(inner, eventStartDate, weekConfig, categoryDateProvider, calendar = here, place = place) ?: return null
            }
            // The original input, including any "!", is kept as the rule text. Coverage comes from
            // the resolved calendar, or is null for NoDaysRule.
            return CalendarRule(input, eventStartDate, innerRule, wrapper.displayName, here?.coverage)
        }

        fun isStructurallyValid(input: String): Boolean {
            val (_, calendar, inner) = parse(input) ?: return false
            return RuleFactory.isStructurallyValidIn(inner, calendar)
        }

        fun matches(input: String): Boolean = REGEX.matches(input)

        private data class Parts(val wrapper: CalendarWrapper, val calendar: CalendarSystem, val inner: String)

        /**
         * The first argument is the inner rule text. Later arguments are split into half
         * qualifiers and calendar variants. splitTopLevel keeps commas inside nested parentheses
         * within one argument.
         */
        private fun parse(input: String): Parts? {
            val match = REGEX.matchEntire(input) ?: return null
            val wrapper = CalendarWrapper.forKeyword(match.groupValues[1]) ?: return null
            val args = splitTopLevel(match.groupValues[2]).map { it.trim() }
            if (args.isEmpty()) return null
            val (halves, variants) = args.drop(1).partition { it in HALVES }
            val calendar = wrapper.calendarFor(variants) ?: return null

            // Half qualifiers are folded in only for calendars that name halves; any other
            // calendar rejects them.
            val inner = if (calendar.namesHalves) {
                withHalf(args.first(), halves, calendar) ?: return null
            } else {
                if (halves.isNotEmpty()) return null
                args.first()
            }
            return Parts(wrapper, calendar, inner)
        }

        /** Folds a WAXING/WANING qualifier into a day date: WAXING keeps the day,
         * WANING shifts it by 15. A qualifier is only accepted on a day in 1..15;
         * negative days and other forms are valid only without one. */
        private fun withHalf(inner: String, halves: List<String>, calendar: CalendarSystem): String? {
            // A day-plus-name form counts only if a date or day-of-month rule also accepts it;
            // otherwise the text passes through unchanged when no qualifier is present.
            val dateMatch = HALF_DATE.matchEntire(inner)?.takeIf {
                CalendarDateRule.matches(inner, calendar) || DayOfMonthRule.matches(inner)
            }
            if (dateMatch == null) return if (halves.isEmpty()) inner else null
            val day = dateMatch.groupValues[1].toInt()
            if (day < 0) return if (halves.isEmpty()) inner else null
            // Exactly one qualifier is required here; none or two both return null.
            val half = halves.singleOrNull() ?: return null
            if (day !in 1..15) return null
            // For example, "3Month" with WANING becomes "18Month", and "3Month" with WAXING stays
            // "3Month".
            return "${day + HALVES.getValue(half)}${dateMatch.groupValues[2]}"
        }
    }

    /** A rule that occurs on no day, used when a placed calendar has no place
     * to resolve against. */
    private class NoDaysRule(ruleText: String, eventStartDate: LocalDate) :
        AbstractRule(ruleText, eventStartDate) {
        /**
         * The text here is the inner rule text that build passes in.
         */
        override fun ruleToNL(): String = ruleText
        override fun _nextOccurrence(previousDate: LocalDate?): LocalDate? = null
        override fun _lastOccurrence(nextDate: LocalDate?): LocalDate? = null
        override fun _occurrencesBetween(
            windowStartDate: LocalDate?,
            windowEndDate: LocalDate?,
        ) = emptyList<LocalDate>()
    }
}
