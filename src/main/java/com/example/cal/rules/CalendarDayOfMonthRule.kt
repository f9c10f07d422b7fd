package com.example.cal.rules

import com.example.cal.AbstractRule
import com.example.cal.calendars.CalendarMonth
import com.example.cal.calendars.CalendarSystem
import com.example.cal.calendars.monthContaining
import com.example.cal.enums.MissingDayPolicy
import com.example.cal.extensions.plusDays
import com.example.cal.rules.utils.ordinal
import com.example.cal.rules.utils.shortMonthNote
import kotlinx.datetime.LocalDate

/** "DayOfMonthRule", evaluated by walking the actual calendar months instead of doing date arithmetic.

    This makes the rule honour that calendar's custom month lengths: "the last day of every month" uses
    *the calendar's own* months. A day that a month does not have is handled as its [MissingDayPolicy] says. */
class CalendarDayOfMonthRule(ruleText: String?, eventStartDate: LocalDate, private val calendar: CalendarSystem )
    : AbstractRule(ruleText!!, eventStartDate)
{
    private val day: Int
    private val interval: Int
    private val policy: MissingDayPolicy

    init {
        // The rule text must match this pattern in full. Group 1 is the day, group 2 the optional
        // month interval and group 3 the missing-day policy suffix.
        val match = DayOfMonthRule.REGEX.matchEntire(this.ruleText)
            ?: throw IllegalArgumentException("Invalid day of the month: ${this.ruleText}")

        day = match.groupValues[1].toInt()
        // If no interval is given, the rule repeats every month.
        interval = match.groupValues[2].ifBlank { "1" }.toInt()
        policy = MissingDayPolicy.fromSuffix(match.groupValues[3])

        // Zero is rejected because negative days count back from the end, with -1 as the last day.
        require(day != 0 && day in -31..31) { "Day out of range: ${this.ruleText}" }
        require(interval >= 1) { "A month interval is at least 1: ${this.ruleText}" }
    }

    /** The calendar month the event starts in, which is where we start counting forward from. */
    private val firstMonth: CalendarMonth = calendar.monthContaining(eventStartDate)

    /** Every occurrence, in order, scanning up to [SEARCH_MONTHS] months ahead of the start. */
    private fun dates(): Sequence<LocalDate> =
        monthsFrom(calendar, firstMonth).take(SEARCH_MONTHS)
            .withIndex()
            .filter { (index, _) -> index % interval == 0 }
            .flatMap { (_, month) -> datesIn(month).asSequence() }
            .filter { it >= eventStartDate }

    /** The occurrences (if any) that fall within one particular month. */
    private fun datesIn(month: CalendarMonth): List<LocalDate> {
        // Each pair holds a date and its ordinal day in this month. Matching is on the ordinal, so
        // custom month lengths are honoured.
        val days = calendar.daysOf(month)

        // Resolve the day-of-month to an actual ordinal day within this month.
        val targetDay = if (day > 0) {
            day
        } else {
            // Negative day: count from the end. -1 is the last day, so work out how many days the
            // month has and walk back from there.
            val lastDay = days.maxOf { it.second }
            // In a 30-day month, -1 gives 30 and -3 gives 28. -31 gives 0, which no month has, so
            // the policy applies.
            lastDay + day + 1
        }

        // A list is kept because more than one date may carry the same ordinal.
        val exact = days.filter { it.second == targetDay }.map { it.first }
        if (exact.isNotEmpty()) return exact

        // The month doesn't *have* a targetDay; the policy decides what happens instead.
        return when (policy) {
            // That month simply contributes no occurrence.
            MissingDayPolicy.SKIP  -> emptyList()
            // Pin to the month's first day if the target falls before it, otherwise to its last day.
            MissingDayPolicy.CLAMP -> listOf(
                if (targetDay < 1) days.first().first else days.last().first)
            // Count on from the month's start, running past its end into the following days.
            MissingDayPolicy.NEXT  -> listOf(month.start.plusDays(targetDay - 1))
        }
    }

    override fun ruleToNL(): String {
        val dayPhrase = when {
            day == -1 -> "the last day"
            day < -1  -> "the ${ordinal(-day)}-to-last day"
            else      -> "the ${ordinal(day)}"
        }
        val which = if (interval == 1) "every month" else "every ${ordinal(interval)} month"
        return "$dayPhrase of $which${shortMonthNote(policy)}"
    }

    override fun occursOn(date: LocalDate?): Boolean {
        // dates() never yields anything before the start date, so earlier dates return at once.
        if (date == null || date < eventStartDate) return false
        // Scanning stops at the first date past the one asked about, rather than running through
        // all months.
        return dates().takeWhile { it <= date }.any { it == date }
    }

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
        // Drops repeats, so a date yielded more than once is listed once.
        return dates()
            .dropWhile { it < windowStartDate }
            .takeWhile { it <= windowEndDate }
            .distinct()
            .toList()
    }

    /** Roughly 270 years; a day that never occurs within them just yields nothing. */
    private companion object {
        /**
         * 3250 / 12 ≈ 270.8 years. The cap counts months scanned, not occurrences, so
         * Monthly12-style intervals give about 270 dates.
         */
        const val SEARCH_MONTHS = 3250
    }
}
