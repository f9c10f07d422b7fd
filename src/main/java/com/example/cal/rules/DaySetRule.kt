/*
 * Parses a parenthesized, dot-separated list of day codes into a set of weekdays, expanding WD and
 * WE through the week config. It rejects text that doesn't match the pattern or that yields no
 * days. Every query then checks whether a date's day of week is in that set and skips dates before
 * the event start. The next and previous searches look at most seven days ahead or back, because
 * any weekday comes around again within a week.
 */
package com.example.cal.rules

import com.example.cal.AbstractRule
import com.example.cal.WeekConfig
import com.example.cal.enums.DayCode
import com.example.cal.extensions.minusDays
import com.example.cal.extensions.plusDays
import com.example.cal.rules.utils.DatesList
import com.example.cal.rules.utils.fullName
import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalDate

/**
 * The rule text is forced non-null, so null text throws before any parsing.
 */
class DaySetRule(
    ruleText: String?,
    eventStartDate: LocalDate,
    weekConfig: WeekConfig = WeekConfig()
) : AbstractRule(ruleText!!, eventStartDate, weekConfig) {

    private val days: Set<DayOfWeek>

    init {
        val match = REGEX.matchEntire(this.ruleText)
            ?: throw IllegalArgumentException("Invalid DaySetRule format: ${this.ruleText}")

        // Group 1 is the text inside the parentheses; for example, "(WD.WE)" gives "WD.WE".
        days = parseDays(match.groupValues[1])

        // The regex requires at least one code, so this can only fail when WD or WE expand to
        // empty sets in the week config.
        require(days.isNotEmpty()) { "DaySetRule has no days: ${this.ruleText}" }
    }

    private fun parseDays(inner: String): Set<DayOfWeek> =
        inner.split(SET_SEPARATOR)
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .flatMap { expand(it) }
            .toSet()

    // "WD" and "WE" stand for the week config's weekdays and weekend days.
    private fun expand(token: String): List<DayOfWeek> =
        when (token) {
            "WD" -> weekConfig.weekdays.toList()
            "WE" -> weekConfig.weekendDays.toList()
            else -> listOf(
                DAY_CODES[token]
                    ?: throw IllegalArgumentException("Unknown day code '$token' in DaySetRule")
            )
        }

    /**
     * Days are listed in DayCode declaration order, not the order they were written in.
     */
    override fun ruleToNL(): String =
        DayCode.entries
            .filter { it.dayOfWeek in days }
            .joinToString(", ") { it.dayOfWeek.fullName() }

    override fun occursOn(date: LocalDate?): Boolean =
        date != null && date >= eventStartDate && date.dayOfWeek in days

    override fun _nextOccurrence(previousDate: LocalDate?): LocalDate? {
        previousDate ?: return null
        // The start is clamped so no date before the event start is returned.
        var next = maxOf(previousDate.plusDays(1), eventStartDate)
        repeat(7) {
            if (next.dayOfWeek in days) {
                return next
            }
            next = next.plusDays(1)
        }
        return null
    }

    override fun _lastOccurrence(nextDate: LocalDate?): LocalDate? {
        nextDate ?: return null
        var last = nextDate.minusDays(1)
        repeat(7) {
            // Dates before the event start are skipped, so this returns null when the whole week
            // before nextDate comes before the start.
            if (last >= eventStartDate && last.dayOfWeek in days) {
                return last
            }
            last = last.minusDays(1)
        }
        return null
    }

    override fun _occurrencesBetween(windowStartDate: LocalDate?, windowEndDate: LocalDate?): List<LocalDate>? {
        windowStartDate ?: return null
        windowEndDate ?: return null

        val results = DatesList(windowStartDate, windowEndDate)
        // Clamping keeps dates before the event start out of the results.
        var date = maxOf(windowStartDate, eventStartDate)
        while (date <= windowEndDate) {
            if (date.dayOfWeek in days) {
                results.add(date)
            }
            date = date.plusDays(1)
        }
        return results
    }

    companion object {
        private const val SET_SEPARATOR = "."

        val REGEX = Regex("^\\(([A-Za-z]+(?:\\.[A-Za-z]+)*)\\)$")

        private val DAY_CODES = DayCode.entries.associate { it.name to it.dayOfWeek }

        fun matches(input: String): Boolean = REGEX.matches(input)
    }
}
