package com.example.cal.rules

import com.example.cal.AbstractRule
import com.example.cal.RuleDiagnostics
import com.example.cal.enums.MissingDayPolicy
import com.example.cal.enums.MonthCode
import com.example.cal.extensions.minusDays
import com.example.cal.extensions.plusDays
import com.example.cal.ics.lengthOfMonth
import com.example.cal.rules.utils.DatesList
import com.example.cal.rules.utils.fullName
import com.example.cal.rules.utils.ordinal
import com.example.cal.rules.utils.shortMonthNote
import com.example.cal.rules.utils.yearFreq

import kotlinx.datetime.LocalDate

/**
 * Fires once a year on a given month and day (or Nth-from-last day of that
 * month), e.g. "25Dec" for every 25 December. Unlike [DayOfMonthRule]
 * (every month), this pins a single (month, day) pair.
 *
 * Syntax: `<Day><MonthCode><Interval?>[(Policy)?]`:
 * - `Day` — day of the month (1–31) OR a negative "Nth-from-last" day.
 * - `MonthCode` — three-letter month name (Jan, Feb, Mar, ... Dec)
 * - `Interval` — optional; repeat every N years, e.g. "25Dec2" = every second year.
 * - `Policy` — optional `CLAMP`/`NEXT` for years missing the day: `29Feb(CLAMP)`,
 *   `29Feb(NEXT)`. Under SKIP a year missing the day is skipped entirely.
 *
 * Negative days count back from the end of the month itself.
 *
 * Cadence is anchored solely to the event's start year.
 */
class DayMonthRule(
    ruleText: String?,
    eventStartDate: LocalDate
) : AbstractRule(ruleText!!, eventStartDate) {

    private val day: Int
    private val month: MonthCode?
    private val interval: Int
    private val policy: MissingDayPolicy

    init {
        // The base class's start date is set again here from the constructor argument.
        this.eventStartDate = eventStartDate
        val result = REGEX.matchEntire(this.ruleText)
            ?: throw IllegalArgumentException("Invalid DayMonthRule format: $ruleText")

        // The regex allows at most two digits and an optional minus, so this never overflows; the
        // range checks below narrow it to -31..31 without 0.
        day = result.groupValues[1].toInt()
        // The regex limits this group to the twelve three-letter month codes.
        month = MonthCode.valueOf(result.groupValues[2])
        // No digits after the month code means every year. For example, "25Dec2" gives 2.
        interval = if (result.groupValues[3].isEmpty()) 1 else result.groupValues[3].toInt()
        // This group is empty when no (CLAMP)/(NEXT) suffix is given.
        policy = MissingDayPolicy.fromSuffix(result.groupValues[4])

        if (day == 0) {
            throw IllegalArgumentException("DayMonthRule day is 1-based; 0 is not a valid position: $ruleText")
        }
        if (day < -31 || day > 31) {
            throw IllegalArgumentException("DayMonthRule day is out of range: $ruleText")
        }
        // The pattern accepts an interval of 0, which is rejected here.
        require(interval >= 1) { "DayMonthRule interval is at least 1: $ruleText" }

        // Under SKIP a year missing the day is silently skipped, so a day
        // bigger than this month's longest is a rule that can never fire;
        // reject it at parse time.
        if (policy == MissingDayPolicy.SKIP) {
            // For example, 31Apr and -30Feb are rejected, because April has at most 30 days and
            // February at most 29. 29Feb is accepted because leap years have that day.
            require(day <= longestPossible(month) && -day <= longestPossible(month)) {
                "${month.fullName()} never has ${if (day < 0) "a ${-day}th-from-last" else "a ${day}th"} day: $ruleText"
            }
        }
    }

    // A day number in this year's month, counting negative from the month's last day.
    private fun dayIn(year: Int): Int =
        if (day > 0) day else day + lengthOfMonth(year, month!!.monthNumber) + 1

    /**
     * For example, under NEXT, 30Feb in 2023 (28 days) is Feb 1 plus 29 days, which is Mar 2.
     * Under NEXT, -30Feb in 2023 gives d = -1, which is Jan 30. Under CLAMP it gives Feb 1.
     */
    private fun dateIn(year: Int): LocalDate? {
        val d = dayIn(year)
        val length = lengthOfMonth(year, month!!.monthNumber)
        return if (d in 1..length) LocalDate(year, month.monthNumber, d) else when (policy) {
            MissingDayPolicy.SKIP -> null
            MissingDayPolicy.CLAMP -> LocalDate(year, month.monthNumber, if (d < 1) 1 else length)
            MissingDayPolicy.NEXT -> LocalDate(year, month.monthNumber, 1).plusDays(d - 1)
        }
    }

    private fun onCadence(year: Int): Boolean = normalisedOffsetFromReference(year) == 0

    // Walks successive years, returning the nearest real occurrence that lies strictly after
    // (forwards) / strictly before (backwards) [from] and falls on this rule's cadence. A year
    // in which the day is missing under SKIP contributes no date, so the walk carries on.
    private fun searchYears(from: LocalDate, forwards: Boolean): LocalDate? {
        val step = if (forwards) 1 else -1
        // The search starts in from's own year, so a same-year date counts when it lies on the
        // required side of from.
        var year = from.year
        // The walk is bounded. With interval 1 it covers 48 years, then gives null.
        repeat(interval * 8 + 40) {
            val date = dateIn(year)
            if (date != null && onCadence(year) && if (forwards) date > from else date < from) return date
            year += step
        }
        return null
    }

    override fun ruleToNL(): String {
        val monthName = month!!.fullName()
        val dayPart = when {
            day > 0 -> "$monthName ${ordinal(day)}"
            day == -1 -> "the last day of $monthName"
            else -> "the ${ordinal(-day)} to last day of $monthName"
        }
        // A day counted from the month's end reads like a day of the year: "…, every year".
        val base = when {
            interval != 1 -> "${yearFreq(interval)} on $dayPart"
            day > 0 -> "every $dayPart"
            else -> "$dayPart, every year"
        }
        return base + shortMonthNote(policy)
    }

    /**
     * `true` when this rule fires on [date]. Only the year of [date] is
     * checked, so this is a single lookup — no scanning.
     */
    override fun occursOn(date: LocalDate?): Boolean {
        if (date == null || date < eventStartDate) return false
        // A spilled NEXT date never leaves its year, because January and December both have 31
        // days. So only date.year needs checking.
        if (dateIn(date.year) != date) return false
        val yearsSinceReference: Int = date.year - referenceYear()
        RuleDiagnostics.debug { "Years since reference: $yearsSinceReference" }
        // A Kotlin remainder is 0 for every multiple, negative or not. So this agrees with
        // normalisedOffsetFromReference(year) == 0.
        return yearsSinceReference % interval == 0
    }

    /**
     * The calendar year the interval cadence measures from: the event's own
     * start year.
     */
    private fun referenceYear(): Int = eventStartDate.year

    /**
     * The cadence position of [year] relative to the reference year,
     * normalised into `0 until interval`.
     */
    private fun normalisedOffsetFromReference(year: Int): Int {
        val yearsSinceReference = year - referenceYear()
        // For example, year 2017, reference 2020 and interval 2 give -3 % 2 = -1, then (-1 + 2) %
        // 2 = 1.
        return ((yearsSinceReference % interval) + interval) % interval
    }

    override fun _nextOccurrence(previousDate: LocalDate?): LocalDate? {
        requireNotNull(previousDate)
        // Nothing is returned before eventStartDate.
        return searchYears(maxOf(previousDate, eventStartDate.minusDays(1)), forwards = true)
    }

    override fun _lastOccurrence(nextDate: LocalDate?): LocalDate? {
        requireNotNull(nextDate)
        // eventStartDate is a hard floor.
        if (month == null) return null
        val last = searchYears(nextDate, forwards = false)
        // An occurrence before the event start is never returned.
        if (last == null || last < eventStartDate) return null
        return last
    }

    /**
     * The occurrences falling within [windowStartDate]..[windowEndDate] inclusive.
     * Applies the event-start-date floor so dates in the window before the
     * event start are not returned.
     */
    override fun _occurrencesBetween(windowStartDate: LocalDate?, windowEndDate: LocalDate?): List<LocalDate> {
        requireNotNull(windowStartDate)
        requireNotNull(windowEndDate)
        val dates = DatesList(windowStartDate, windowEndDate)
        val from = maxOf(windowStartDate, eventStartDate)
        // The search is strictly after its argument, so starting a day early lets an occurrence on
        // from itself be included.
        var current = searchYears(from.minusDays(1), forwards = true)
        while (current != null && current <= windowEndDate) {
            dates.add(current)
            // Each step returns the next occurrence strictly after the current one, so no date is
            // added twice.
            current = searchYears(current, forwards = true)
        }
        return dates
    }

    companion object {
        /**
         * `true` when [input] is a valid day-month-rule string.
         */
        fun matches(input: String): Boolean = REGEX.matches(input)
        private fun longestPossible(month: MonthCode): Int = when (month.monthNumber) {
            // This is the SKIP parse-time bound for February only. Whether a given year has the
            // 29th is left to dateIn.
            2 -> 29  // a leap year has a 29th
            4, 6, 9, 11 -> 30
            else -> 31
        }

        /**
         * Day, month code, optional interval and optional `(CLAMP)`/`(NEXT)` policy.
         */
        val REGEX = Regex("^(-?\\d{1,2})(Jan|Feb|Mar|Apr|May|Jun|Jul|Aug|Sep|Oct|Nov|Dec)(\\d*)(?:\\((CLAMP|NEXT)\\))?$")
    }
}
