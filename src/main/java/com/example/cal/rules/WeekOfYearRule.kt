package com.example.cal.rules

import com.example.cal.AbstractRule
import com.example.cal.WeekConfig
import com.example.cal.extensions.plusDays
import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalDate
import kotlinx.datetime.isoDayNumber

/**
 * Schedules at the day(s)-of-week `D` on the **ISO week-of-year** numbered `W`.
 *
 * ISO week rules (ISO 8601):
 *   - Weeks run Monday through Sunday.
 *   - **Week 1** is the first week that contains a Thursday of the
 *     calendar year — equivalently the week that contains January 4.
 *   - The ISO-year can shift from the calendar-year near Dec 31 / Jan 1
 *     (e.g. calendar 2026-01-01 belongs to ISO-year 2026 week 1, but
 *     calendar 2025-12-29 also belongs to ISO-year 2026 week 1).
 *
 * Rule text format: `"<DayCodes>__OF__WEEK<n>"` with `n ∈ 1..53`. Day codes are
 * `Mon`..`Sun`, the `WD`/`WE` macros, and `.`-separated sets with optional
 * parenthesised grouping.
 *
 * Examples:
 *   - `"Mon__OF__WEEK12"` — Mondays in ISO week 12 of each ISO year.
 *   - `"(Mon.Wed.Fri)__OF__WEEK1"` — first Mon/Wed/Fri of each ISO year.
 *   - `"WD__OF__WEEK53"` — weekdays of the 53rd ISO week (only in years that have one).
 */
class WeekOfYearRule(
    ruleText: String,
    eventStartDate: LocalDate,
    weekConfig: WeekConfig = WeekConfig(),
) : AbstractRule(ruleText, eventStartDate, weekConfig) {

    companion object {
        private const val OF = "__OF__"
        private const val WEEK_PREFIX = "WEEK"
        private const val SET_SEPARATOR = "."

        /**
         * Accepts a letters-only day token or a parenthesised set, then WEEK with 1..53 and no
         * leading zero.
         */
        val REGEX: Regex = Regex("^(?:[A-Za-z]+|\\([A-Za-z.]+\\))$OF$WEEK_PREFIX(?:[1-9]|[1-4][0-9]|5[0-3])$")

        fun matches(input: String): Boolean = REGEX.matches(input)

        private val DAY_CODES: Map<String, DayOfWeek> = mapOf(
            "Mon" to DayOfWeek.MONDAY,    "Tue" to DayOfWeek.TUESDAY,
            "Wed" to DayOfWeek.WEDNESDAY, "Thu" to DayOfWeek.THURSDAY,
            "Fri" to DayOfWeek.FRIDAY,    "Sat" to DayOfWeek.SATURDAY,
            "Sun" to DayOfWeek.SUNDAY,
        )

        /**
         * The Monday (ISO week start) of ISO week [week] in ISO-year [isoYear].
         * Returns null when [isoYear] has no week [week] (only some years have a week 53).
         */
        fun mondayOfIsoWeek(isoYear: Int, week: Int): LocalDate? {
            val jan4 = LocalDate(isoYear, 1, 4)
            // Steps back to the Monday of the week holding January 4, then forward whole weeks.
            // For 2026, January 4 is a Sunday (ISO 7), so week 1 starts 6 days earlier on
            // 2025-12-29.
            val monday = jan4.plusDays(-(jan4.dayOfWeek.isoDayNumber - 1)).plusDays((week - 1) * 7)
            // Sanity: the Thursday of this week must fall inside isoYear.
            val thursday = monday.plusDays(3)
            // A week number past the year's last week puts its Thursday in the next year. For 2025
            // week 53, Monday is 2025-12-29 and Thursday is 2026-01-01, so the result is null.
            return if (thursday.year == isoYear) monday else null
        }
    }

    private val days: List<DayOfWeek>
    private val weekNumber: Int

    init {
        val (parsedDays, parsedWeek) = parse(this.ruleText)
        days = parsedDays
        weekNumber = parsedWeek
    }

    override fun ruleToNL(): String {
        // Checked before size == 1, so a one-day set equal to a configured set is described by
        // that set's name.
        val dayPart = when {
            days.toSet() == weekConfig.weekdays   -> "every weekday"
            days.toSet() == weekConfig.weekendDays -> "every weekend day"
            days.size == 1                          -> days.first().displayName()
            else -> days.joinToString(", ") { it.displayName() }
        }
        return "$dayPart of ISO week $weekNumber"
    }

    override fun _nextOccurrence(previousDate: LocalDate?): LocalDate? {
        previousDate ?: return null
        // Walk ISO-years forward, starting one year back because the last ISO
        // week of the previous ISO-year can reach into January. Week 53 only
        // exists in some years, so look several years ahead.
        for (year in previousDate.year - 1..previousDate.year + 8) {
            // Strictly after previousDate and never before eventStartDate. Dates come sorted
            // within each ISO year, and years ascend, so the first match is the earliest.
            val next = occurrencesInIsoYear(year).firstOrNull { it > previousDate && it >= eventStartDate }
            if (next != null) return next
        }
        // Null once the ten ISO years scanned hold no later date.
        return null
    }

    override fun _occurrencesBetween(
        windowStartDate: LocalDate?,
        windowEndDate: LocalDate?,
    ): List<LocalDate>? {
        windowStartDate ?: return null
        windowEndDate ?: return null
        val out = mutableListOf<LocalDate>()
        // An ISO year can start in the prior calendar year or end in the next, so one extra year
        // is scanned on each side.
        var year = windowStartDate.year - 1
        val end = windowEndDate.year + 1
        while (year <= end) {
            for (d in occurrencesInIsoYear(year)) {
                // Both window ends are inclusive. A start after the end gives an empty list rather
                // than null.
                if (d in windowStartDate..windowEndDate && d >= eventStartDate) out += d
            }
            year++
        }
        return out.distinct().sorted()
    }

    private fun occurrencesInIsoYear(isoYear: Int): List<LocalDate> {
        // Years without this week number contribute nothing.
        val monday = mondayOfIsoWeek(isoYear, weekNumber) ?: return emptyList()
        return days
            .map { dow ->
                val delta = dow.isoDayNumber - 1
                // Monday adds 0 days and Sunday adds 6.
                monday.plusDays(delta)
            }
            .sorted()
    }

    private fun parse(ruleText: String): Pair<List<DayOfWeek>, Int> {
        // Exactly one separator is allowed, so a repeated one is rejected.
        val parts = ruleText.split(OF)
        require(parts.size == 2) {
            "WeekOfYearRule expected '<days>$OF$WEEK_PREFIX<n>' but got '$ruleText'"
        }
        val dayToken = parts[0].trim()
        val weekToken = parts[1].trim()
        require(weekToken.startsWith(WEEK_PREFIX)) {
            "WeekOfYearRule expected time unit '$WEEK_PREFIX<n>' but got '$weekToken'"
        }
        // A bare WEEK with no digits gives null and fails the check below.
        val week = weekToken.removePrefix(WEEK_PREFIX).toIntOrNull()
        require(week != null && week in 1..53) { "ISO week number must be 1..53 but got '$weekToken'" }

        val resolvedDays = parseDays(dayToken)
        require(resolvedDays.isNotEmpty()) { "WeekOfYearRule has no days in '$ruleText'" }
        // Removes duplicates and orders Monday to Sunday, so "(Fri.Mon.Fri)" becomes [Mon, Fri].
        // The list is never empty.
        return resolvedDays.distinct().sortedBy { it.isoDayNumber } to week
    }

    private fun parseDays(token: String): List<DayOfWeek> {
        // Strip outer parentheses if present; the WD/WE macros may appear
        // alone or inside a set.
        val inner = if (token.startsWith("(") && token.endsWith(")")) {
            // Only the outermost pair is stripped, so inner parentheses fail later as unknown day
            // codes.
            token.substring(1, token.length - 1)
        } else token
        // Empty segments are dropped, so "Mon..Wed" yields Mon and Wed.
        return inner.split(SET_SEPARATOR)
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .flatMap { expandDayToken(it) }
    }

    /**
     * Matching is case-sensitive, so "mon" throws.
     */
    private fun expandDayToken(code: String): List<DayOfWeek> {
        return when (code) {
            "WD" -> weekConfig.weekdays.sortedBy { it.isoDayNumber }
            "WE" -> weekConfig.weekendDays.sortedBy { it.isoDayNumber }
            else -> listOf(
                DAY_CODES[code]
                    ?: throw IllegalArgumentException("Unknown day code '$code' in WeekOfYearRule")
            )
        }
    }
}
