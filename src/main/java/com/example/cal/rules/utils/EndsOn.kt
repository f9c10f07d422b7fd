package com.example.cal.rules.utils

import com.example.cal.RuleOutput
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime

object EndsOn {
    /**
     * The regex checks only digit shape, so text like month 13 still matches here.
     */
    val REGEX = Regex("^ENDS_ON\\((\\d{4}-\\d{2}-\\d{2})(?:T(\\d{2}:\\d{2}))?\\)$")
    fun matches(input: String): Boolean =
        parseAt(input) != null

    /** Date part of the clause, null for any other input. */
    fun parse(input: String): LocalDate? = parseAt(input)?.date

    /** Time-of-day part, null when the clause has none or for any other input. */
    fun parseTime(input: String): LocalTime? = parseAt(input)?.time

    /** Parses the clause output. null for any other input. */
    fun parseAt(input: String): RuleOutput? {
        val match = REGEX.matchEntire(input.trim()) ?: return null
        // An impossible calendar date fails parsing and makes the whole clause null.
        val date = runCatching { LocalDate.parse(match.groupValues[1]) }.getOrNull() ?: return null
        val time = match.groupValues[2].takeIf { it.isNotEmpty() }
            ?.let { runCatching { LocalTime.parse(it) }.getOrNull() ?: return null }
        return RuleOutput(date, time)
    }

    fun clause(date: LocalDate): String = "ENDS_ON($date)"

    fun clause(at: RuleOutput): String = "ENDS_ON($at)"
}
