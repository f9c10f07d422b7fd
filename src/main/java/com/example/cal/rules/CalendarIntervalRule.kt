package com.example.cal.rules

import com.example.cal.AbstractRule
import com.example.cal.calendars.CalendarSystem
import com.example.cal.calendars.monthContaining
import com.example.cal.calendars.plusYears
import com.example.cal.extensions.plusDays
import com.example.cal.rules.utils.ordinal
import kotlinx.datetime.LocalDate

/**
 * A date that recurs on an interval measured in calendar months (or years), so "every 3rd month"
 * does not mean "every 90 days".
 *
 * Examples:
 *
 *     Monthly        every month
 *     Monthly3       every 3rd month (quarterly)
 *     Monthly6       every 6th month (semiannually)
 *     Yearly         every year
 *     Yearly4        every 4th year
 *
 * Months are walked as the calendar defines them. Occurrences are anchored to the event's start date,
 * and on a day this calendar's month does not have, they move to the month's last day.
 */
class CalendarIntervalRule (
    ruleText: String?,
    eventStartDate: LocalDate,
    private val calendar: CalendarSystem,
) : AbstractRule(ruleText!!, eventStartDate)
{
    private val yearly: Boolean
    private val interval: Int

    init {
        val match = REGEX.matchEntire(this.ruleText)
            ?: throw IllegalArgumentException("Invalid interval rule: ${this.ruleText}")
        // The pattern only admits Monthly or Yearly, so anything not Yearly is monthly.
        yearly = match.groupValues[1] == "Yearly"
        // "Monthly" alone means every month. Digits too large for an Int make toInt() throw.
        interval = match.groupValues[2].ifEmpty { "1" }.toInt()

        require(interval >= 1) { "An interval is at least 1: ${this.ruleText}" }
    }

    private fun dates(): Sequence<LocalDate> {
        if (yearly) {
            // Year offsets run 0, interval, 2×interval…; Yearly4 gives 0, 4, 8. Offset 0 is the
            // start date itself. A year past a table's end has no such date, which ends the walk.
            return generateSequence(0) { it + interval }
                .map { calendar.plusYears(eventStartDate, it) }
                .takeWhile { it != null }
                .requireNoNulls()
        }

        val firstMonth = calendar.monthContaining(eventStartDate)
        // Zero-based position of the start date in its month. Starting on the 31st gives 30. A
        // 30-day month then gets minOf(30, 29) = 29, its last day.
        val dayIndex = (eventStartDate.toEpochDays() - firstMonth.start.toEpochDays()).toInt()

        // Each month re-uses the original dayIndex, so one short month does not pull later
        // occurrences earlier. The first item is always the start date, so no filter against it is
        // needed.
        return monthsFrom(calendar, firstMonth)
            .withIndex()
            .filter { it.index % interval == 0 }
            .map { (_, month) ->
                // Same day each time, pinned to the month's last day if it is too short for it.
                month.start.plusDays(minOf(dayIndex, month.length - 1))
            }
    }

    override fun ruleToNL(): String {
        val unit = if (yearly) "year" else "month"
        return if (interval == 1) "every $unit" else "every ${ordinal(interval)} $unit"
    }

    /**
     * Stops scanning once the sequence passes the date asked about.
     */
    override fun occursOn(date: LocalDate?): Boolean =
        date != null && dates().takeWhile { it <= date }.any { it == date }

    override fun _nextOccurrence(previousDate: LocalDate?): LocalDate? {
        requireNotNull(previousDate)
        return dates().firstOrNull { it > previousDate }
    }

    override fun _lastOccurrence(nextDate: LocalDate?): LocalDate? {
        requireNotNull(nextDate)
        return dates().takeWhile { it < nextDate }.lastOrNull()
    }

    override fun _occurrencesBetween(windowStartDate: LocalDate?, windowEndDate: LocalDate?): List<LocalDate> {
        requireNotNull(windowStartDate)
        requireNotNull(windowEndDate)
        return dates()
            .dropWhile { it < windowStartDate }
            .takeWhile { it <= windowEndDate }
            .toList()
    }

    companion object {
        val REGEX = Regex("""^(Monthly|Yearly)(\d*)$""")
    }
}
