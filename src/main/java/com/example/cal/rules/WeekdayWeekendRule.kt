/*
 * Matches dates whose day of week is in the WeekConfig's weekday set ("WD") or weekend set ("WE"),
 * never before eventStartDate. The constructor resolves the rule text to that day set once.
 * occursOn, _nextOccurrence and _lastOccurrence each test dates against the set.
 * _occurrencesBetween checks the window start, then chains _nextOccurrence until it passes the
 * window end.
 */
package com.example.cal.rules

import com.example.cal.AbstractRule
import com.example.cal.WeekConfig
import com.example.cal.extensions.minusDays
import com.example.cal.extensions.plusDays
import com.example.cal.rules.utils.DatesList
import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalDate

class WeekdayWeekendRule(
    ruleText: String?,
    eventStartDate: LocalDate,
    weekConfig: WeekConfig = WeekConfig(),
) : AbstractRule(ruleText!!, eventStartDate, weekConfig) {

    companion object {
        val REGEX = Regex("^(WD|WE)$")

        fun matches(input: String): Boolean {
            return REGEX.matches(input)
        }
    }

    /**
     * Only the exact texts WD and WE are accepted; anything else fails at construction.
     */
    private val daysOfWeek: Set<DayOfWeek> = when (this.ruleText) {
        "WD" -> weekConfig.weekdays
        "WE" -> weekConfig.weekendDays
        else -> throw IllegalArgumentException("Invalid WeekdayWeekendRule format: ${this.ruleText}")
    }

    override fun ruleToNL(): String {
        return if (ruleText == "WD") "every weekday" else "every weekend day"
    }

    override fun occursOn(date: LocalDate?): Boolean {
        if (date == null || date < eventStartDate) return false
        return date.dayOfWeek in daysOfWeek
    }

    override fun _nextOccurrence(previousDate: LocalDate?): LocalDate? {
        previousDate ?: return null
        // Starts the day after, so previousDate itself is never returned, and not before
        // eventStartDate.
        var nextDate = maxOf(previousDate.plusDays(1), eventStartDate)
        // Steps one day at a time. For example, with Monday to Friday as weekdays, a Friday
        // previousDate skips Saturday and Sunday and returns Monday.
        while (nextDate.dayOfWeek !in daysOfWeek) {
            nextDate = nextDate.plusDays(1)
        }
        return nextDate
    }

    override fun _lastOccurrence(nextDate: LocalDate?): LocalDate? {
        nextDate ?: return null
        var lastDate = nextDate.minusDays(1)
        // Seven steps back cover each day of the week once. A match found before eventStartDate
        // gives null rather than a search further back.
        repeat(7) {
            if (lastDate.dayOfWeek in daysOfWeek) {
                return lastDate.takeIf { it >= eventStartDate }
            }
            lastDate = lastDate.minusDays(1)
        }
        return null
    }

    override fun _occurrencesBetween(
        windowStartDate: LocalDate?,
        windowEndDate: LocalDate?,
    ): List<LocalDate> {
        val dates = DatesList(windowStartDate, windowEndDate)
        var nextDate: LocalDate? = _nextOccurrence(windowStartDate)
        // _nextOccurrence starts the day after windowStartDate, so the start date itself needs
        // this separate check. A null start yields an empty list.
        if (this.occursOn(windowStartDate)) {
            dates.add(windowStartDate!!)
        }
        while (nextDate != null && nextDate <= windowEndDate!!) {
            dates.add(nextDate)
            nextDate = _nextOccurrence(nextDate)
        }
        return dates
    }
}
