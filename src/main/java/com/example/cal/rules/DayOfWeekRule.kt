/*
 * Parses a weekday code with an optional week interval, then answers whether a date matches and
 * which matching dates come next, before, or inside a window. Construction moves eventStartDate
 * forward to the first rule weekday, so every query counts weeks from that aligned date or from
 * the week anchor. Both step methods snap a candidate onto the cadence using a non-negative
 * remainder, and the window query chains forward steps.
 */
package com.example.cal.rules

import com.example.cal.AbstractRule
import com.example.cal.WeekConfig
import com.example.cal.enums.DayCode
import com.example.cal.extensions.isoDayNumber
import com.example.cal.extensions.minusWeeks
import com.example.cal.extensions.plusDays
import com.example.cal.extensions.plusWeeks
import com.example.cal.extensions.toStartOfWeek
import com.example.cal.extensions.weeksBetween
import com.example.cal.rules.utils.DatesList
import com.example.cal.rules.utils.fullName
import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalDate

/**
 * A class representing a recurring rule for a specific day of the week.
 * E.g., "Mon", "every other Tue", "every 3 weeks on Fri".
 *
 * Given the input format: [DoW]([I])
 * - **DoW**: The first three letters of the weekday name (e.g., "Mon", "Tue", "Wed").
 * - **I**: [Optional] interval in weeks, defaults to 1
 */
class DayOfWeekRule(
    ruleText: String?,
    eventStartDate: LocalDate,
    weekConfig: WeekConfig = WeekConfig()
): AbstractRule(ruleText!!, eventStartDate, weekConfig) {
    companion object {
        val REGEX = Regex("^(Mon|Tue|Wed|Thu|Fri|Sat|Sun)(\\d*)$")

        fun matches(input: String): Boolean {
            return REGEX.matches(input)
        }
    }

    // Day of the week for the recurring event
    private val dayOfWeek: DayOfWeek
    // Interval in weeks (e.g., every 2 weeks)
    private val interval: Int
    // Week-start anchor for interval alignment
    private val dtStartWeekAnchor: LocalDate

    init {
        // Computed from the start date as given, before the alignment at the end of this block
        // replaces eventStartDate.
        dtStartWeekAnchor = eventStartDate.toStartOfWeek(weekConfig.weekStart)
        val result = REGEX.matchEntire(this.ruleText) ?: throw IllegalArgumentException("Invalid WeeklyRule format: ${this.ruleText}")
        dayOfWeek = DayCode.valueOf(result.groupValues[1]).dayOfWeek
        // Empty digits mean weekly, while "Wed2" gives 2.
        interval = result.groupValues[2].ifBlank { "1" }.toInt()
        // A Friday start with "Wed" moves five days forward, to the following Wednesday.
        this.eventStartDate = alignToRuleDay(eventStartDate)
    }

    private fun weeksFromAnchor(date: LocalDate): Int {
        // With Monday weeks the count runs from the aligned start date; other week starts count
        // from the anchor week.
        return if (weekConfig.weekStart == DayOfWeek.MONDAY)
            weeksBetween(referenceDate(), date)
        else
            weeksBetween(weekConfig.weekStart, dtStartWeekAnchor, date)
    }

    override fun ruleToNL(): String {
        val dow = dayOfWeek.fullName()
        return when (interval) {
            1 -> "every $dow"
            2 -> "every other $dow"
            else -> "every $interval weeks on $dow"
        }
    }

    override fun occursOn(date: LocalDate?): Boolean {
        if (date == null || date < eventStartDate) return false
        // Both the weekday and the week offset must fit the cadence, and dates before the aligned
        // start never match.
        return date.dayOfWeek == dayOfWeek && weeksFromAnchor(date) % interval == 0
    }

    override fun _nextOccurrence(previousDate: LocalDate?): LocalDate? {
        // Nothing is returned before eventStartDate.
        val from = maxOf(requireNotNull(previousDate), eventStartDate.plusDays(-1))
        // Days forward to the rule weekday, e.g. Wed(3) from Fri(5) is (3-5+7)%7=5; zero adds a
        // full week so the result stays strictly after from.
        val daysUntilTarget = (dayOfWeek.isoDayNumber - from.dayOfWeek.isoDayNumber + 7) % 7
        val nearestCandidate = if (daysUntilTarget == 0) {
            from.plusWeeks(1)
        } else {
            from.plusDays(daysUntilTarget)
        }

        val weeksSinceAnchor = weeksFromAnchor(nearestCandidate)
        // The double modulo keeps the remainder non-negative; with interval 2 and 3 weeks it gives
        // 1, so one week is added.
        val remainder = ((weeksSinceAnchor % interval) + interval) % interval
        return if (remainder == 0) nearestCandidate else nearestCandidate.plusWeeks(interval - remainder)
    }

    override fun _lastOccurrence(nextDate: LocalDate?): LocalDate? {
        requireNotNull(nextDate)
        // Mirrors the forward search, taking a full week back when nextDate is already the rule
        // weekday.
        val daysBack = (nextDate.dayOfWeek.isoDayNumber - dayOfWeek.isoDayNumber + 7) % 7
        val nearestCandidate = if (daysBack == 0) {
            nextDate.minusWeeks(1)
        } else {
            nextDate.plusDays(-daysBack)
        }

        val weeksSinceAnchor = weeksFromAnchor(nearestCandidate)
        // With interval 3 and 5 weeks the remainder is 2, so moving two weeks back lands on week
        // 3.
        val remainder = ((weeksSinceAnchor % interval) + interval) % interval
        // An occurrence before eventStartDate is never returned.
        return (if (remainder == 0) nearestCandidate else nearestCandidate.minusWeeks(remainder))
            .takeIf { it >= eventStartDate }
    }

    override fun _occurrencesBetween(windowStartDate: LocalDate?, windowEndDate: LocalDate?): List<LocalDate> {
        requireNotNull(windowStartDate)
        requireNotNull(windowEndDate)
        val dates = DatesList(windowStartDate, windowEndDate)
        // Passing the day before the later of start date and window start lets that day itself be
        // the first result.
        val firstOccurrence = if (eventStartDate >= windowStartDate) {
            _nextOccurrence(eventStartDate.plusDays(-1)) ?: return dates
        } else {
            _nextOccurrence(windowStartDate.plusDays(-1)) ?: return dates
        }
        var currentDate = firstOccurrence
        while (currentDate <= windowEndDate) {
            dates.add(currentDate)
            currentDate = _nextOccurrence(currentDate) ?: break
        }
        return dates
    }

    private fun alignToRuleDay(date: LocalDate): LocalDate {
        if (date.dayOfWeek == dayOfWeek) return date
        val daysToAdd = (dayOfWeek.isoDayNumber - date.dayOfWeek.isoDayNumber + 7) % 7
        return date.plusDays(daysToAdd)
    }

    private fun referenceDate(): LocalDate {
        return eventStartDate
    }
}
