package com.example.cal.rules

import com.example.cal.AbstractRule
import com.example.cal.CategoryDateProvider
import com.example.cal.GeoPoint
import com.example.cal.RuleDiagnostics
import com.example.cal.RuleFactory
import com.example.cal.SelectorRef
import com.example.cal.WeekConfig
import com.example.cal.calendars.CalendarSystem
import com.example.cal.calendars.GregorianCalendar
import com.example.cal.calendars.endOfMonth
import com.example.cal.calendars.endOfYear
import com.example.cal.calendars.monthKey
import com.example.cal.calendars.plusMonths
import com.example.cal.calendars.plusYears
import com.example.cal.calendars.startOfMonth
import com.example.cal.calendars.startOfYear
import com.example.cal.enums.TimeUnit
import com.example.cal.extensions.minusDays
import com.example.cal.extensions.plusDays
import com.example.cal.extensions.plusWeeks
import com.example.cal.extensions.plusYears
import com.example.cal.extensions.toEndOfWeek
import com.example.cal.extensions.toStartOfWeek
import com.example.cal.rules.utils.getMatchingGroups
import com.example.cal.rules.utils.occurrenceLabels
import com.example.cal.rules.utils.parseRuleIndices

import kotlinx.datetime.LocalDate

/**
 * A null ruleText throws NullPointerException.
 */
class ComplexRule(ruleText: String?, eventStartDate: LocalDate, weekConfig: WeekConfig = WeekConfig(), private val categoryDateProvider: CategoryDateProvider? = null, private val calendar: CalendarSystem = GregorianCalendar, place: GeoPoint? = null) : AbstractRule(ruleText!!, eventStartDate, weekConfig) {
    companion object {
        // Exact-match regex for accepting ComplexRule strings; the inner rule may not contain underscores.
        val REGEX = "^(\\(?[-+0-9.]+(?:\\.\\.[-+0-9]+)?\\)?|[-+]?\\d+)__([^_]+)__OF__(DAY|WEEK|MONTH|YEAR)$".toRegex()
        // Parsing regex; the inner rule part may contain underscores.
        private val PARSE_REGEX = "^(\\(?[-+0-9.]+(?:\\.\\.[-+0-9]+)?\\)?|[-+]?\\d+)__(.+)__OF__(DAY|WEEK|MONTH|YEAR)$".toRegex()
        // How many periods the next-occurrence search looks ahead.
        private const val SEARCH_PERIODS = 64

        fun matches(input: String): Boolean = REGEX.matches(input)
    }

    private var innerRule: AbstractRule?
    private var timeUnit: TimeUnit
    private var indices: List<Int> = emptyList()

    init {
        // PARSE_REGEX accepts underscores in the inner rule, so the constructor accepts strings
        // that matches() rejects.
        val ruleParts = getMatchingGroups(this.ruleText, PARSE_REGEX)
        if (ruleParts.size == 3) {
            indices = parseIndices(ruleParts[0])
            timeUnit = TimeUnit.fromString(ruleParts[2])
                ?: throw IllegalArgumentException("Invalid time unit in ComplexRule: ${ruleParts[2]}")
            // The inner rule is anchored at the start of the event's first period so that its
            // earlier dates count toward the index. Dates before eventStartDate are removed later.
            val date = startOfPeriod(eventStartDate)
            // A Gregorian calendar is passed on as null.
            innerRule = RuleFactory.getRuleForString(ruleParts[1], date, weekConfig, categoryDateProvider, calendar = calendar.takeIf { it !== GregorianCalendar }, place = place)
        } else {
            throw IllegalArgumentException("Invalid ComplexRule format: ${this.ruleText}")
        }
    }

    private fun startOfPeriod(date: LocalDate): LocalDate = when (timeUnit) {
        TimeUnit.DAY -> date
        TimeUnit.WEEK -> date.toStartOfWeek(weekConfig.weekStart)
        TimeUnit.MONTH -> calendar.startOfMonth(date)
        TimeUnit.YEAR -> calendar.startOfYear(date)
    }

    private fun parseIndices(raw: String): List<Int> = parseRuleIndices(raw, "ComplexRule")

    override fun ruleToNL(): String {
        val innerNl = innerRule?.ruleToNL()?.removePrefix("every ") ?: "occurrence"
        val unit = timeUnit.toString().lowercase()
        val idxNl = occurrenceLabels(indices)
        return "the $idxNl $innerNl of every $unit"
    }

    override fun selectors(): Set<SelectorRef> {
        return innerRule?.selectors() ?: emptySet()
    }

    override fun _nextOccurrence(previousDate: LocalDate?): LocalDate? {
        // Look ahead to the end of the next period, then one period further at a time, at most
        // SEARCH_PERIODS times, and take the first occurrence after the cursor. The search starts
        // no earlier than the day before the event start.
        var candidateRangeStart: LocalDate = maxOf(previousDate!!, eventStartDate.minusDays(1))
        var candidateRangeEnd: LocalDate = candidateRangeStart
        repeat(SEARCH_PERIODS) {
            candidateRangeEnd = when(timeUnit) {
                // DAY groups hold one date each, so only 1 and -1 can match and a window of any
                // length ranks them alike; a year at a time reaches inner dates as sparse as YEAR does.
                TimeUnit.DAY -> candidateRangeEnd.plusYears(1)
                TimeUnit.WEEK -> candidateRangeEnd.plusWeeks(1).toEndOfWeek(weekConfig.weekStart)
                // A calendar whose table ends has no periods past it.
                TimeUnit.MONTH -> calendar.plusMonths(candidateRangeEnd, 1)?.let { calendar.endOfMonth(it) } ?: return null
                TimeUnit.YEAR -> calendar.plusYears(calendar.startOfYear(candidateRangeEnd), 1)?.let { calendar.endOfYear(it) } ?: return null
            }
            val occurrencesInRange = _occurrencesBetweenChecked(candidateRangeStart, candidateRangeEnd) ?: return null
            // The first window starts at previousDate inclusive, so a result equal to it is skipped.
            occurrencesInRange.firstOrNull { it != previousDate }?.let { return it }
            candidateRangeStart = candidateRangeEnd.plusDays(1)
        }
        return null
    }

    private fun splitDates(dates: List<LocalDate>, timeUnit: TimeUnit): List<List<LocalDate>> = when (timeUnit) {
        TimeUnit.DAY -> dates.groupBy { it }.values.toList()
        TimeUnit.WEEK -> dates.groupBy { it.toStartOfWeek(weekConfig.weekStart) }.values.toList()
        TimeUnit.MONTH -> dates.groupBy { calendar.monthKey(it) }.values.toList()
        TimeUnit.YEAR -> dates.groupBy { calendar.yearOf(it) }.values.toList()
    }

    override fun _occurrencesBetween(windowStartDate: LocalDate?, windowEndDate: LocalDate?): List<LocalDate>? {
        requireNotNull(windowStartDate)
        requireNotNull(windowEndDate)

        // The window is widened to whole periods so that indices count from the start of each
        // period. For MONTH, a window starting on the 20th still ranks dates from the 1st.
        val roundedEndDate = when (timeUnit) {
            TimeUnit.DAY -> windowEndDate
            TimeUnit.WEEK -> windowEndDate.toEndOfWeek(weekConfig.weekStart)
            TimeUnit.MONTH -> calendar.endOfMonth(windowEndDate)
            TimeUnit.YEAR -> calendar.endOfYear(windowEndDate)
        }

        val roundedStartDate = when (timeUnit) {
            TimeUnit.DAY -> windowStartDate
            TimeUnit.WEEK -> windowStartDate.toStartOfWeek(weekConfig.weekStart)
            TimeUnit.MONTH -> calendar.startOfMonth(windowStartDate)
            TimeUnit.YEAR -> calendar.startOfYear(windowStartDate)
        }

        val datesFromInnerRule = innerRule?._occurrencesBetweenChecked(roundedStartDate, roundedEndDate) ?: return null

        val datesGroupedByTimeUnit = splitDates(datesFromInnerRule, timeUnit)
        RuleDiagnostics.debug { "datesGroupedByTimeUnit: $datesGroupedByTimeUnit" }

        val output = mutableListOf<LocalDate>()
        for (dates in datesGroupedByTimeUnit) {
            val ordered = dates.sorted()
            for (idx in indices) {
                // Positive indices are 1-based and negative ones count back from the end of the
                // period, so in a period of 4 dates 2 picks ordered[1] and -1 picks ordered[3].
                // Index 0 maps to ordered.size, which is out of range, so it never selects a date.
                val index0 = if (idx > 0) idx - 1 else ordered.size + idx
                if (index0 in ordered.indices) {
                    val date = ordered[index0]
                    // Only include dates inside the window and on/after event start
                    if (date >= windowStartDate && date <= windowEndDate && date >= eventStartDate) {
                        output.add(date)
                    }
                }
            }
        }
        // distinct() is needed because two indices can land on the same date, e.g. 1 and -1 in a
        // period holding one date.
        return output.distinct().sorted()
    }
}
