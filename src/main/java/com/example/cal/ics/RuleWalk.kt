package com.example.cal.ics

import com.example.cal.rules.utils.easter.EasterCalculator
import kotlin.math.max
import kotlin.sequences.Sequence
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.daysUntil
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.plus
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime

/**
 * Walks an [IcsFrequency]-`FREQ` period by `INTERVAL` period (week starts on
 * `WKST`) and expands the `BY*` parts within each one. `BYSETPOS` is applied to
 * each period's set of candidate dates.
 *
 * The periods step along the frequency unit from the start date's period; within a
 * period the `BY` parts select the candidate dates (`BYEASTER`, `BYWEEKNO`,
 * `BYMONTH`, `BYMONTHDAY`, `BYDAY`, then `BYSETPOS`).
 *
 * Sub-daily frequencies are not expanded per period; they step from the start and
 * only apply the day limits.
 */
internal class RuleWalk(
    private val rule: IcsRRule,
    private val start: LocalDateTime,
    private val searchEnd: LocalDate,
) {
    private val startDate: LocalDate = start.date

    fun occurrences(): Sequence<LocalDateTime> {
        if (rule.freq.isSubDaily()) return subDailyOccurrences()
        // Periods come in ascending order, so stopping at the first one past searchEnd is enough.
        // The filter then drops days before the start date that the start's own period contains,
        // plus days past searchEnd in the last period.
        return periodStarts()
            .takeWhile { it <= searchEnd }
            .flatMap { daysIn(it).asSequence() }
            .filter { it >= startDate && it <= searchEnd }
            .map { LocalDateTime(it, start.time) }
    }

    /** Period starts: the interval stepping units from the start date's own period. */
    private fun periodStarts(): Sequence<LocalDate> {
        // A zero or negative INTERVAL is treated as 1; a step of 0 would repeat the first period
        // forever.
        val step = max(1, rule.interval)
        val first = when (rule.freq) {
            IcsFrequency.YEARLY -> LocalDate(startDate.year, 1, 1)
            IcsFrequency.MONTHLY -> LocalDate(startDate.year, startDate.monthNumber, 1)
            IcsFrequency.WEEKLY -> weekStart(startDate)
            else -> startDate // DAILY: stepping days.
        }
        val unit = when (rule.freq) {
            IcsFrequency.YEARLY -> DateTimeUnit.YEAR
            IcsFrequency.MONTHLY -> DateTimeUnit.MONTH
            IcsFrequency.WEEKLY -> DateTimeUnit.WEEK
            else -> DateTimeUnit.DAY
        }
        // Each period is offset from first rather than from the previous period, so the sequence
        // is unbounded and callers must cut it off.
        return generateSequence(0) { it + step }.map { first.plus(it, unit) }
    }

    /** All candidate dates generated in one period, BY-expanded, deduplicated, sorted. */
    private fun daysIn(periodStart: LocalDate): List<LocalDate> {
        val days = when (rule.freq) {
            IcsFrequency.YEARLY -> yearDays(periodStart.year)
            IcsFrequency.MONTHLY -> monthDays(periodStart.year, periodStart.monthNumber, Scope.MONTH)
            IcsFrequency.WEEKLY -> weekDays(periodStart)
            else -> listOf(periodStart).filter(::passesDayLimits) // DAILY
        }
        // Positions are counted in date order, so repeated or unordered BYMONTH values are merged
        // and sorted first.
        return withSetPos(days.distinct().sorted())
    }

    /**
     * Only the first non-empty part in this order selects the days, so BYEASTER overrides BYWEEKNO
     * and BYMONTH here.
     */
    private fun yearDays(year: Int): List<LocalDate> = when {
        rule.byEaster.isNotEmpty() -> easterDays(year)
        rule.byWeekNos.isNotEmpty() -> weekNoDays(year)
        rule.byMonths.isNotEmpty() ->
            rule.byMonths.filter { it in 1..12 }.flatMap { monthDays(year, it, Scope.MONTH) }
        rule.byMonthDays.isNotEmpty() ->
            (1..12).flatMap { monthDays(year, it, Scope.MONTH) }
        rule.byDay.isNotEmpty() ->
            daysOfYear(year).filter { matchesByDay(it, Scope.YEAR) }
        else -> listOfNotNull(dateOrNull(year, startDate.monthNumber, startDate.dayOfMonth))
    }

    private fun monthDays(year: Int, month: Int, scope: Scope): List<LocalDate> {
        if (rule.byMonths.isNotEmpty() && month !in rule.byMonths) return emptyList()
        val length = lengthOfMonth(year, month)
        val all = (1..length).map { LocalDate(year, month, it) }
        return when {
            rule.byMonthDays.isNotEmpty() ->
                all.filter { matchesMonthDay(it, length) && matchesByDay(it, scope) }
            rule.byDay.isNotEmpty() ->
                all.filter { matchesByDay(it, scope) }
            else ->
                // Nothing to iterate: the start date's day when it exists this month.
                listOfNotNull(dateOrNull(year, month, startDate.dayOfMonth))
        }
    }

    private fun weekDays(weekStart: LocalDate): List<LocalDate> {
        val wanted = rule.byDay.map { it.dayOfWeek }.ifEmpty { listOf(startDate.dayOfWeek) }
        return (0 until 7).map { weekStart.plus(it, DateTimeUnit.DAY) }
            .filter { it.dayOfWeek in wanted }
            .filter { rule.byMonths.isEmpty() || it.monthNumber in rule.byMonths }
    }

    /** Easter-relative dates of this year (easter Sunday day-offsets, negative allowed). */
    private fun easterDays(year: Int): List<LocalDate> {
        val easter = EasterCalculator.easterSunday(year)
        return rule.byEaster
            .map { easter.plus(it, DateTimeUnit.DAY) }
            .filter { it.year == year }
    }

    private fun weekNoDays(year: Int): List<LocalDate> {
        val firstWeek = firstWeekStart(year)
        // Yields 52 or 53, depending on where the next year's first week starts.
        val weeks = firstWeek.daysUntil(firstWeekStart(year + 1)) / 7
        val wanted = rule.byDay.map { it.dayOfWeek }.ifEmpty { listOf(startDate.dayOfWeek) }
        // Negative week numbers count from the end, so -1 in a 52-week year becomes 52. Numbers
        // outside 1..weeks are dropped.
        val weeksToUse = rule.byWeekNos.map { if (it < 0) weeks + it + 1 else it }.filter { it in 1..weeks }
        return weeksToUse
            .flatMap { week ->
                (0 until 7).map { firstWeek.plus((week - 1) * 7 + it, DateTimeUnit.DAY) }
            }
            .filter { it.dayOfWeek in wanted && it.year == year }
            .filter { rule.byMonths.isEmpty() || it.monthNumber in rule.byMonths }
    }

    /** Start of the first WKST-aligned week with at least 4 of its days in [year]. */
    private fun firstWeekStart(year: Int): LocalDate {
        val jan1 = LocalDate(year, 1, 1)
        val start = weekStart(jan1)
        // A week starting at most 3 days before January 1 keeps at least 4 days in the year. A
        // week starting on December 29 holds January 1 to 4, so it counts as week 1.
        return if (start.daysUntil(jan1) <= 3) start else start.plus(1, DateTimeUnit.WEEK)
    }

    /** Month-level day filters shared with the daily and sub-daily paths. */
    internal fun passesDayLimits(day: LocalDate): Boolean =
        (rule.byMonths.isEmpty() || day.monthNumber in rule.byMonths) &&
            (
                rule.byMonthDays.isEmpty() ||
                    matchesMonthDay(day, lengthOfMonth(day.year, day.monthNumber))
                ) &&
            (rule.byDay.isEmpty() || rule.byDay.any { it.dayOfWeek == day.dayOfWeek })

    private fun matchesMonthDay(day: LocalDate, length: Int): Boolean =
        rule.byMonthDays.any {
            val target = if (it < 0) length + it + 1 else it
            // Negative days count from the month's end; -1 in a 30-day month is the 30th.
            target == day.dayOfMonth
        }

    private fun matchesByDay(day: LocalDate, scope: Scope): Boolean {
        if (rule.byDay.isEmpty()) return true
        return rule.byDay.any { entry ->
            entry.dayOfWeek == day.dayOfWeek &&
                (entry.ordinal?.let { ordinalMatches(day, it, scope) } ?: true)
        }
    }

    /** `1SU`-style matching: 1-based ordinal from the scope's start or end. */
    private fun ordinalMatches(day: LocalDate, ordinal: Int, scope: Scope): Boolean {
        val (index, length) = when (scope) {
            Scope.MONTH -> day.dayOfMonth to lengthOfMonth(day.year, day.monthNumber)
            Scope.YEAR -> day.dayOfYear to
                LocalDate(day.year, 1, 1).daysUntil(LocalDate(day.year + 1, 1, 1))
        }
        // Counts whole weeks from the scope's start or end. For the 15th of a 31-day month, (15 -
        // 1) / 7 + 1 = 3 and -((31 - 15) / 7 + 1) = -3, so it matches both 3 and -3.
        val nth = if (ordinal > 0) (index - 1) / 7 + 1 else -(((length - index) / 7) + 1)
        return nth == ordinal
    }

    /** BYSETPOS: keep the listed 1-based (negative: from-end) positions of the set. */
    private fun withSetPos(days: List<LocalDate>): List<LocalDate> {
        if (rule.bySetPos.isEmpty() || days.isEmpty()) return days
        return rule.bySetPos
            .mapNotNull { pos ->
                val index = if (pos > 0) pos - 1 else days.size + pos
                days.getOrNull(index)
            }
            .distinct()
            .sorted()
    }

    private fun subDailyOccurrences(): Sequence<LocalDateTime> {
        val stepSeconds = max(1, rule.interval).toLong() * (rule.freq.seconds ?: 1)
        // Without COUNT, steps that divide a day evenly walk dates, apply the day limits
        // in one pass and give each day's first and last time, which in any zone reach
        // every date the times between them reach. Everything else walks UTC instants
        // and filters days afterwards.
        if (rule.count == null && stepSeconds <= SECONDS_PER_DAY && SECONDS_PER_DAY % stepSeconds == 0L) {
            val first = LocalTime.fromSecondOfDay((start.time.toSecondOfDay() % stepSeconds).toInt())
            val last = LocalTime.fromSecondOfDay((first.toSecondOfDay() + SECONDS_PER_DAY - stepSeconds).toInt())
            return generateSequence(startDate) { it.plus(1, DateTimeUnit.DAY) }
                .takeWhile { it <= searchEnd }
                .filter(::passesDayLimits)
                .flatMap { day ->
                    sequenceOf(if (day == startDate) start.time else first, last).distinct().map { LocalDateTime(day, it) }
                }
        }
        // UTC has no offset changes, so each step is exactly stepSeconds apart.
        val origin = start.toInstant(TimeZone.UTC)
        return generateSequence(0L) { it + stepSeconds }
            .map { origin.plus(it.toDuration(DurationUnit.SECONDS)).toLocalDateTime(TimeZone.UTC) }
            .takeWhile { it.date <= searchEnd }
            .filter { passesDayLimits(it.date) }
    }

    private fun weekStart(day: LocalDate): LocalDate {
        // Adding 7 keeps the difference non-negative before %. A Monday with WKST Sunday gives (1
        // - 7 + 7) % 7 = 1, one day back.
        val back = (day.dayOfWeek.isoDayNumber - rule.wkst.isoDayNumber + 7) % 7
        return day.plus(-back, DateTimeUnit.DAY)
    }

    private fun daysOfYear(year: Int): List<LocalDate> {
        val jan1 = LocalDate(year, 1, 1)
        return (0 until jan1.daysUntil(LocalDate(year + 1, 1, 1))).map { jan1.plus(it, DateTimeUnit.DAY) }
    }

    /** Whether BYDAY ordinals count within the month or the year. */
    private enum class Scope { MONTH, YEAR }

    private companion object {
        const val SECONDS_PER_DAY = 86_400L
    }
}
