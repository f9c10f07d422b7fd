package com.example.cal.rules

import com.example.cal.AbstractRule
import com.example.cal.WeekConfig
import com.example.cal.extensions.atEndOfMonth
import com.example.cal.extensions.minus
import com.example.cal.extensions.plusDays
import com.example.cal.extensions.plusMonths
import com.example.cal.extensions.plusWeeks
import com.example.cal.extensions.toStartOfWeek
import com.example.cal.extensions.weeksBetween
import com.example.cal.rules.utils.ordinal
import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalDate

/**
 * Grammar:
 *   WD/WE <K>     — count-cycle: every Kth active day (weekday/weekend) anchored at the start date.
 *   WD/WE _ <N>   — week-of-month: every weekday/weekend day in the <N>-th week of the month.
 *
 * Examples:
 *   WD4      every 4th weekday
 *   WE2      every 2nd weekend day
 *   WD_3     every weekday in the 3rd week of the month
 *   WE_2     every weekend day in the 2nd week of the month
 */
class ComplexWeekdayWeekendRule(
    ruleText: String?,
    eventStartDate: LocalDate,
    weekConfig: WeekConfig = WeekConfig(),
) : AbstractRule(ruleText!!, eventStartDate, weekConfig) {

    companion object {
        /**
         * Caps the month scan in nextByWeekOfMonth. When the target week holds no active day in
         * any month, the scan gives null after this many months instead of looping forever.
         */
        private const val WEEK_OF_MONTH_SEARCH_MONTHS = 64
        /**
         * Group 1 is WD or WE, group 2 is the optional underscore that selects week-of-month, and
         * group 3 is the interval or week number.
         */
        val REGEX: Regex = Regex("^(WD|WE)(_)?(\\d+)\$")

        fun matches(input: String): Boolean = REGEX.matches(input)
    }

    private val interval: Int
    private val byWeekOfMonth: Boolean
    private val isWeekend: Boolean
    private val activeDays: Set<DayOfWeek>
    /** First active day on-or-after [eventStartDate]; the count-cycle is anchored here. */
    private val anchor: LocalDate

    init {
        val match = REGEX.matchEntire(this.ruleText)
            ?: throw IllegalArgumentException("Invalid ComplexWeekdayWeekendRule format: ${this.ruleText}")
        isWeekend = match.groupValues[1] == "WE"
        byWeekOfMonth = match.groupValues[2] == "_"
        // A digit run beyond Int range makes toInt throw NumberFormatException.
        interval = match.groupValues[3].toInt()
        // Zero would make `idx % interval` divide by zero and give nextByCount's search no
        // iterations.
        require(interval >= 1) { "Interval must be >= 1: ${this.ruleText}" }
        activeDays = if (isWeekend) weekConfig.weekendDays else weekConfig.weekdays
        // This must come after activeDays, which the scan reads. activeDays must be non-empty or
        // the scan never ends.
        anchor = firstActiveOnOrAfter(eventStartDate)
    }

    override fun ruleToNL(): String {
        val unit = if (isWeekend) "weekend day" else "weekday"
        return when {
            byWeekOfMonth -> "every $unit in the ${ordinal(interval)} week of the month"
            interval == 1 -> "every $unit"
            else -> "every ${ordinal(interval)} $unit"
        }
    }

    override fun occursOn(date: LocalDate?): Boolean {
        if (date == null || date < eventStartDate) return false
        if (date.dayOfWeek !in activeDays) return false
        return if (byWeekOfMonth) isInTargetWeekOfMonth(date) else isOnCountCycle(date)
    }

    override fun _nextOccurrence(previousDate: LocalDate?): LocalDate? {
        if (previousDate == null) return null
        return if (byWeekOfMonth) nextByWeekOfMonth(previousDate) else nextByCount(previousDate)
    }

    override fun _occurrencesBetween(windowStartDate: LocalDate?, windowEndDate: LocalDate?): List<LocalDate>? {
        if (windowStartDate == null || windowEndDate == null) return null
        return if (byWeekOfMonth) betweenByWeekOfMonth(windowStartDate, windowEndDate)
               else betweenByCount(windowStartDate, windowEndDate)
    }

    // ---------------- count-cycle implementation ----------------

    private fun isOnCountCycle(date: LocalDate): Boolean {
        if (date < anchor) return false
        // The anchor has index 0. With Mon–Fri weekdays and WD3 anchored on a Monday, the hits are
        // Mon (0), Thu (3), then Tue of the next week (6).
        val idx = activeCountInclusive(anchor, date) - 1   // 0-indexed
        return idx % interval == 0
    }

    private fun nextByCount(previousDate: LocalDate): LocalDate? {
        // The anchor is the first occurrence.
        if (previousDate < anchor) return anchor
        var cur = nextActive(previousDate)
        // The count of active days through previousDate equals the 0-based index of the next
        // active day, whether or not previousDate is itself active.
        var curIdx = activeCountInclusive(anchor, previousDate)   // .. cur is at curIdx (0-indexed)
        // Find the next active day whose index satisfies idx % interval == 0.
        // Bound the search; pathological cases (huge interval) shouldn't loop forever.
        repeat(interval) {
            // Any interval consecutive indices contain one multiple of interval, so this returns
            // inside the loop.
            if (curIdx % interval == 0) return cur
            cur = nextActive(cur)
            curIdx++
        }
        return null
    }

    private fun betweenByCount(windowStart: LocalDate, windowEnd: LocalDate): List<LocalDate> {
        if (windowEnd < anchor) return emptyList()
        var cur = firstActiveOnOrAfter(maxOf(windowStart, anchor))
        var curIdx = activeCountInclusive(anchor, cur) - 1
        val out = mutableListOf<LocalDate>()
        while (cur <= windowEnd) {
            if (curIdx % interval == 0) out += cur
            cur = nextActive(cur)
            curIdx++
        }
        return out
    }

    // ---------------- week-of-month implementation ----------------

    private fun isInTargetWeekOfMonth(date: LocalDate): Boolean {
        val firstOfMonth = LocalDate(date.year, date.monthNumber, 1)
        // The +1 makes the week holding the 1st week 1. This is the same numbering
        // activeDaysInTargetWeek gets from plusWeeks(interval - 1).
        return weeksBetween(weekConfig.weekStart, firstOfMonth, date) + 1 == interval
    }

    private fun nextByWeekOfMonth(previousDate: LocalDate): LocalDate? {
        // The scan starts in previousDate's own month, since a later day of the same target week
        // may still follow it.
        var curMonthStart = LocalDate(previousDate.year, previousDate.monthNumber, 1)
        repeat(WEEK_OF_MONTH_SEARCH_MONTHS) {
            val hit = activeDaysInTargetWeek(curMonthStart)
                .firstOrNull { it > previousDate && it >= eventStartDate }
            if (hit != null) return hit
            curMonthStart = curMonthStart.plusMonths(1)
        }
        return null
    }

    private fun betweenByWeekOfMonth(windowStart: LocalDate, windowEnd: LocalDate): List<LocalDate> {
        val out = mutableListOf<LocalDate>()
        var curMonthStart = LocalDate(windowStart.year, windowStart.monthNumber, 1)
        val lastMonthStart = LocalDate(windowEnd.year, windowEnd.monthNumber, 1)
        // The range check below trims the partial first and last months.
        while (curMonthStart <= lastMonthStart) {
            for (d in activeDaysInTargetWeek(curMonthStart)) {
                if (d in windowStart..windowEnd && d >= eventStartDate) out += d
            }
            curMonthStart = curMonthStart.plusMonths(1)
        }
        return out
    }

    private fun activeDaysInTargetWeek(monthStart: LocalDate): List<LocalDate> {
        val monthEnd = monthStart.atEndOfMonth()
        val weekStart = monthStart.toStartOfWeek(weekConfig.weekStart)
        val targetWeekStart = weekStart.plusWeeks(interval - 1)
        // Week 1 can begin in the previous month and the last week can run into the next. Days
        // outside the month are dropped. With a Monday week start and a month beginning on a
        // Thursday, WD_1 yields only Thu and Fri. A week number past the month gives an empty
        // list.
        return (0..6).mapNotNull { offset ->
            val d = targetWeekStart.plusDays(offset)
            if (d in monthStart..monthEnd && d.dayOfWeek in activeDays) d else null
        }
    }

    // ---------------- date helpers ----------------

    private fun firstActiveOnOrAfter(date: LocalDate): LocalDate {
        var d = date
        while (d.dayOfWeek !in activeDays) d = d.plusDays(1)
        return d
    }

    private fun nextActive(date: LocalDate): LocalDate {
        var d = date.plusDays(1)
        while (d.dayOfWeek !in activeDays) d = d.plusDays(1)
        return d
    }

    /** Number of active days from [from] to [to], both inclusive; 0 if [to] is before [from]. */
    private fun activeCountInclusive(from: LocalDate, to: LocalDate): Int {
        if ((to - from) < 0) return 0
        // Sum whole weeks, then walk the remainder.
        val totalDays = (to - from) + 1
        // Each whole 7-day block holds every DayOfWeek once, so it adds activeDays.size. Mon to
        // the following Wednesday is 10 days: one week gives 5 Mon–Fri days, and the walk over
        // Mon–Wed adds 3, for 8 in total.
        val fullWeeks = (totalDays / 7).toInt()
        var count = fullWeeks * activeDays.size
        var cur = from.plusDays(fullWeeks * 7)
        while (cur <= to) {
            if (cur.dayOfWeek in activeDays) count++
            cur = cur.plusDays(1)
        }
        return count
    }
}
