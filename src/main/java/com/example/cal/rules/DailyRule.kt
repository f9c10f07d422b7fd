/*
 * Treats every date on or after eventStartDate as an occurrence. Each query clamps to that start,
 * and _occurrencesBetween walks one day at a time from the later of window start and
 * eventStartDate up to window end, collecting into a DatesList.
 */
package com.example.cal.rules

import com.example.cal.AbstractRule
import com.example.cal.extensions.minusDays
import com.example.cal.extensions.plusDays
import com.example.cal.rules.utils.DatesList
import kotlinx.datetime.LocalDate

class DailyRule(
    ruleText: String?,
    eventStartDate: LocalDate,
) : AbstractRule(ruleText!!, eventStartDate) {

    companion object {
        val REGEX: Regex = Regex("^Day\$")

        fun matches(input: String): Boolean = REGEX.matches(input)
    }

    override fun ruleToNL(): String = "every day"

    override fun occursOn(date: LocalDate?): Boolean = date != null && date >= eventStartDate

    /**
     * Clamping makes an earlier previous date jump to the start; e.g. start 2021-01-10 and
     * previous 2021-01-03 give 2021-01-10.
     */
    override fun _nextOccurrence(previousDate: LocalDate?): LocalDate? =
        previousDate?.let { maxOf(it.plusDays(1), eventStartDate) }

    override fun _lastOccurrence(nextDate: LocalDate?): LocalDate? {
        val prev = nextDate?.minusDays(1) ?: return null
        // Stepping back stops at eventStartDate: from the start itself this yields null.
        return if (prev >= eventStartDate) prev else null
    }

    override fun _occurrencesBetween(windowStartDate: LocalDate?, windowEndDate: LocalDate?): List<LocalDate> {
        val dates = DatesList(startDate = windowStartDate, endDate = windowEndDate)
        var date: LocalDate? = windowStartDate?.let { maxOf(it, eventStartDate) }
        while (date != null && date <= windowEndDate!!) {
            dates.add(date)
            date = date.plusDays(1)
        }
        return dates
    }
}
