package com.example.cal.rules

import com.example.cal.AbstractRule
import com.example.cal.WeekConfig
import com.example.cal.extensions.atStartOfMonth
import com.example.cal.extensions.monthsBetween
import com.example.cal.extensions.plusDays
import com.example.cal.extensions.plusMonths
import com.example.cal.rules.utils.DatesList
import com.example.cal.rules.utils.DayType
import com.example.cal.rules.utils.MonthDayFinder
import com.example.cal.rules.utils.label
import com.example.cal.rules.utils.monthFreq
import com.example.cal.rules.utils.occurrenceLabel
import kotlinx.datetime.LocalDate

/**
 * Ordinal weekday or weekend rule: ORDINAL{WD|WE}INTERVAL — occurs on an Nth weekday or weekend
 * day of a month, every INTERVAL months (1 when omitted).
 */
class OrdinalWeekdayWeekendRule(ruleText: String?, eventStartDate: LocalDate, weekConfig: WeekConfig = WeekConfig()) :
    AbstractRule(ruleText!!, eventStartDate, weekConfig) {

    private val occurrence: Int
    private val dayType: DayType
    private val interval: Int

    init {
        val match = REGEX.matchEntire(this.ruleText)
            ?: throw IllegalArgumentException("Invalid OrdinalWeekdayWeekendRule format: ${this.ruleText}")

        // The optional minus sign in REGEX lets the ordinal be negative, and it is passed to
        // nthDay unchanged.
        occurrence = match.groupValues[1].toInt()
        dayType = when (match.groupValues[2]) {
            "WD" -> DayType.WEEKDAY
            "WE" -> DayType.WEEKEND
            else -> throw IllegalArgumentException("Invalid day type: ${match.groupValues[2]}")
        }
        // An empty third group means the rule repeats every month.
        interval = if (match.groupValues[3].isEmpty()) 1 else match.groupValues[3].toInt()
        // The regex accepts an interval of 0, so it is rejected here.
        require(interval >= 1) { "Interval must be >= 1: ${this.ruleText}" }
    }

    override fun ruleToNL(): String =
        "the ${occurrenceLabel(occurrence)} ${dayType.label()} of ${monthFreq(interval)}"

    override fun occursOn(date: LocalDate?): Boolean {
        if (date == null || date < eventStartDate) return false

        val occurrenceDate = getOccurrenceDateForMonth(date.year, date.monthNumber)
        // A date matches only if it is the computed day of its own month and that month falls on
        // the interval cycle.
        return date == occurrenceDate && isInInterval(date)
    }

    override fun _nextOccurrence(previousDate: LocalDate?): LocalDate? {
        // The search starts the day after previousDate, so previousDate itself is never returned
        // again, and not before eventStartDate.
        var current = maxOf(previousDate!!.plusDays(1), eventStartDate)

        // It gives up with null after interval * 12 + 60 months, so an ordinal that no month
        // holds (0, or more such days than a month has) does not loop forever.
        repeat(interval * 12 + 60) {
            val occurrenceDate = getOccurrenceDateForMonth(current.year, current.monthNumber)
            // In the first month, the occurrence may fall before current and is then skipped.
            if (occurrenceDate != null && occurrenceDate >= current && isInInterval(occurrenceDate)) {
                return occurrenceDate
            }
            // Later months start on day 1, so any occurrence in them passes the >= check.
            current = current.plusMonths(1).atStartOfMonth()
        }
        return null
    }

    override fun _occurrencesBetween(
        windowStartDate: LocalDate?,
        windowEndDate: LocalDate?,
    ): List<LocalDate> {
        val dates = DatesList(windowStartDate, windowEndDate)
        // Stepping by the first of each month visits every month in the window exactly once;
        // window bounds are checked per date.
        var currentMonth = LocalDate(windowStartDate!!.year, windowStartDate.monthNumber, 1)
        val endMonth = LocalDate(windowEndDate!!.year, windowEndDate.monthNumber, 1)

        while (currentMonth <= endMonth) {
            val occurrenceDate = getOccurrenceDateForMonth(currentMonth.year, currentMonth.monthNumber)
            if (occurrenceDate != null &&
                occurrenceDate >= windowStartDate &&
                occurrenceDate <= windowEndDate &&
                occurrenceDate >= eventStartDate &&
                isInInterval(occurrenceDate)
            ) {
                dates.add(occurrenceDate)
            }
            currentMonth = currentMonth.plusMonths(1)
        }

        return dates
    }

    private fun getOccurrenceDateForMonth(year: Int, month: Int): LocalDate? =
        try {
            // An IllegalArgumentException from nthDay is treated as no occurrence in that month,
            // and callers move on to the next month.
            MonthDayFinder.nthDay(year, month, occurrence, dayType, weekConfig.weekdays)
        } catch (e: IllegalArgumentException) {
            null
        }

    private fun isInInterval(date: LocalDate): Boolean {
        val monthsSinceReference = monthsBetween(referenceDate(), date)
        // Months count from the event start's month, and a month passes when its distance is a
        // multiple of interval. Negative distances before the start still give 0 here, since -3 %
        // 3 == 0.
        return monthsSinceReference % interval == 0
    }

    private fun referenceDate(): LocalDate = eventStartDate

    companion object {
        val REGEX = Regex("""^(-?\d+)(WD|WE)(\d*)$""")

        fun matches(input: String): Boolean = REGEX.matches(input)
    }
}
