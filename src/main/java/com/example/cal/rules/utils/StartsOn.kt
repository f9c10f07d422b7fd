package com.example.cal.rules.utils

import com.example.cal.RuleOutput
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime

/**
 * Shared STARTS_ON(date) parsing for the rules that have a first occurrence.
 * The argument is an ISO date, optionally with the time the occurrence starts at.
 */
object StartsOn {
    val REGEX = Regex("""^STARTS_ON\((\d{4}-\d{2}-\d{2})(?:T(\d{2}:\d{2}))?\)$""")

    fun matches(input: String): Boolean = parseAt(input) != null

    fun parse(input: String): LocalDate? = parseAt(input)?.date

    /** The time the occurrence starts at, when the argument carries one. */
    fun parseTime(input: String): LocalTime? = parseAt(input)?.time

    fun parseAt(input: String): RuleOutput? {
        // Leading and trailing whitespace is ignored, but anything else around the clause makes
        // the whole match fail.
        val match = REGEX.matchEntire(input.trim()) ?: return null
        // The pattern only checks the shape, so an impossible date such as month 13 is rejected
        // here and yields null.
        val date = runCatching { LocalDate.parse(match.groupValues[1]) }.getOrNull() ?: return null
        val time = match.groupValues[2]
            .takeIf { it.isNotEmpty() }
            ?.let { runCatching { LocalTime.parse(it) }.getOrNull() ?: return null }
        return RuleOutput(date, time)
    }

    fun clause(date: LocalDate): String = "STARTS_ON($date)"

    fun clause(at: RuleOutput): String = "STARTS_ON($at)"
}
