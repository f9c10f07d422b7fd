/*
 * Turns a rule's month token into a MonthLabel, trying the calendar's own names before the ordinal
 * forms, and turns a camel-case token into spaced words for display.
 */
package com.example.cal.calendars

import com.example.cal.RuleFactory

/**
 * Reads the month token of a calendar rule (`Nisan`, `AdarII`, `FirstMonth`) as a [MonthLabel].
 */
object MonthTokens {
    private val WORD_BOUNDARY = Regex("(?<=[a-z])(?=[A-Z])")

    /**
     * The calendar's own month name first, else `FirstMonth`..`TwelfthMonth` as months 1..12;
     * null for anything else (`Month` and `Year` included). Matching is exact and case-sensitive.
     */
    fun labelFor(token: String, calendar: CalendarSystem): MonthLabel? {
        // The calendar's own name wins, even over an ordinal form.
        calendar.monthNames[token]?.let { return it }
        if (!token.endsWith("Month")) return null
        // What remains after dropping Month is looked up in RuleFactory.GREGORIAN_ORDINALS, and
        // its position plus one is the month number.
        val index = RuleFactory.GREGORIAN_ORDINALS.indexOf(token.removeSuffix("Month"))
        return if (index < 0) null else MonthLabel(index + 1)
    }

    /** The token as words, split where a lower-case letter meets an upper-case one: `AdarII` -> "Adar II". */
    fun describe(token: String): String = token.replace(WORD_BOUNDARY, " ")
}
