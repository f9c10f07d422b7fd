/*
 * Builds yearly recurring dates from a rule text that names a day of a month and an optional year
 * interval, read against a supplied calendar system. The constructor parses and validates the text
 * once and fixes the cadence year from the event start. datesIn turns any calendar year into zero
 * or more dates and applies the missing-day policy. Every query method scans calendar years
 * through datesIn and filters the results by the event start and its own bounds.
 */
package com.example.cal.rules

import com.example.cal.AbstractRule
import com.example.cal.calendars.CalendarSystem
import com.example.cal.calendars.MonthLabel
import com.example.cal.calendars.MonthTokens
import com.example.cal.enums.MissingDayPolicy
import com.example.cal.extensions.plusDays
import com.example.cal.rules.utils.ordinal
import com.example.cal.rules.utils.shortMonthNote
import com.example.cal.rules.utils.yearFreq
import kotlinx.datetime.LocalDate

class CalendarDateRule(
    ruleText: String?,
    eventStartDate: LocalDate,
    private val calendar: CalendarSystem,
) : AbstractRule(ruleText!!, eventStartDate) {

    private val day: Int
    private val monthToken: String
    private val label: MonthLabel
    private val interval: Int
    private val policy: MissingDayPolicy
    private val referenceYear: Int

    init {
        // For example, "10Mar2(NEXT)" captures day 10, token Mar, interval 2 and suffix NEXT; with
        // no digits after the token the interval is 1.
        val match = REGEX.matchEntire(this.ruleText)
            ?: throw IllegalArgumentException("Invalid CalendarDateRule format: ${this.ruleText}")

        day = match.groupValues[1].toInt()
        monthToken = match.groupValues[2]
        label = MonthTokens.labelFor(monthToken, calendar)
            ?: throw IllegalArgumentException(
                "No month called $monthToken in this calendar: ${this.ruleText}"
            )
        interval = match.groupValues[3].ifEmpty { "1" }.toInt()
        policy = MissingDayPolicy.fromSuffix(match.groupValues[4])

        // Zero has no meaning as a day and is rejected.
        require(day != 0 && day in -32..32) { "Day out of range: ${this.ruleText}" }
        require(interval >= 1) { "A year interval is at least 1: ${this.ruleText}" }

        referenceYear = calendar.yearOf(eventStartDate)
    }

    /**
     * mod stays non-negative for years before the reference: with reference 2020 and interval 3,
     * 2017 gives 0 and is on cadence, while 2019 gives 2 and is not.
     */
    private fun onCadence(year: Int): Boolean =
        (year - referenceYear).mod(interval) == 0

    private fun datesIn(year: Int): List<LocalDate> {
        if (!onCadence(year)) return emptyList()

        // Every month of the year that carries the label adds its days, so one year can yield
        // several dates; the first such month anchors NEXT.
        val monthIds = calendar.monthsOf(year).filter { label in calendar.namesOf(it) }
        val anchor = monthIds.firstOrNull() ?: return emptyList()
        val days = monthIds.flatMap { calendar.daysOf(it) }
        if (days.isEmpty()) return emptyList()

        // Negative days count back from the last day of the month.
        val target = if (day > 0) day else days.maxOf { it.second } + day + 1
        // With a largest day number of 30, day -1 gives 30 and day -2 gives 29; day -32 gives -1,
        // which matches no day.
        val exact = days.filter { it.second == target }.map { it.first }
        if (exact.isNotEmpty()) return exact

        return when (policy) {
            MissingDayPolicy.SKIP -> emptyList()
            // A target before the month takes the first listed day, and any other missing target
            // takes the last.
            MissingDayPolicy.CLAMP ->
                listOf(if (target < 1) days.first().first else days.last().first)
            // Target 31 in a 30-day month lands 30 days after the anchor start, which is past the
            // month and possibly in the next calendar year.
            MissingDayPolicy.NEXT ->
                listOf(anchor.start.plusDays(target - 1))
        }
    }

    /**
     * Starting one year early picks up dates that datesIn assigns to the previous year but that
     * spill past its end, as NEXT can produce.
     */
    private fun datesSpanning(from: LocalDate, to: LocalDate): List<LocalDate> =
        (calendar.yearOf(from) - 1..calendar.yearOf(to))
            .flatMap { datesIn(it) }
            .sorted()

    override fun ruleToNL(): String {
        val monthPhrase = MonthTokens.describe(monthToken)
        val dayPhrase = when {
            day > 0 -> "the ${ordinal(day)} of $monthPhrase"
            day == -1 -> "the last day of $monthPhrase"
            else -> "the ${ordinal(-day)} to last day of $monthPhrase"
        }
        val cadence = if (interval == 1) "every year" else yearFreq(interval)
        return "$dayPhrase, $cadence${shortMonthNote(policy)}"
    }

    override fun occursOn(date: LocalDate?): Boolean {
        if (date == null || date < eventStartDate) return false
        return datesSpanning(date, date).any { it == date }
    }

    override fun _nextOccurrence(previousDate: LocalDate?): LocalDate? {
        requireNotNull(previousDate)
        val from = maxOf(previousDate.plusDays(1), eventStartDate)
        val startYear = calendar.yearOf(from) - 1

        // Only every interval-th year is on cadence, so multiplying by interval covers about
        // SEARCH_YEARS candidate years before giving up with null.
        for (offset in 0 until SEARCH_YEARS * interval) {
            val hit = datesIn(startYear + offset).firstOrNull { it >= from }
            if (hit != null) return hit
        }
        return null
    }

    override fun _lastOccurrence(nextDate: LocalDate?): LocalDate? {
        requireNotNull(nextDate)
        val endYear = calendar.yearOf(nextDate)

        for (offset in 0 until SEARCH_YEARS * interval) {
            val hit = datesIn(endYear - offset).lastOrNull { it < nextDate }
            if (hit != null) {
                return if (hit < eventStartDate) null else hit
            }
        }
        return null
    }

    override fun _occurrencesBetween(
        windowStartDate: LocalDate?,
        windowEndDate: LocalDate?,
    ): List<LocalDate> {
        requireNotNull(windowStartDate)
        requireNotNull(windowEndDate)
        // Raising the start drops dates before the event, and the window end stays inclusive.
        val start = maxOf(windowStartDate, eventStartDate)
        if (start > windowEndDate) return emptyList()

        return datesSpanning(start, windowEndDate)
            .filter { it in start..windowEndDate }
            .distinct()
    }

    companion object {
        private const val SEARCH_YEARS = 60

        val REGEX = Regex("""^(-?\d{1,2})([A-Z][A-Za-z]*)(\d*)(?:\((CLAMP|NEXT)\))?$""")

        fun matches(input: String, calendar: CalendarSystem): Boolean {
            val match = REGEX.matchEntire(input) ?: return false
            val day = match.groupValues[1].toInt()
            // toIntOrNull turns an interval too large for Int into false, where the constructor's
            // toInt would throw.
            val interval = match.groupValues[3].ifEmpty { "1" }.toIntOrNull() ?: return false

            return day != 0 &&
                day in -32..32 &&
                interval >= 1 &&
                MonthTokens.labelFor(match.groupValues[2], calendar) != null
        }
    }
}
