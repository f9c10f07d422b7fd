/*
 * Converts an iCalendar RRULE string into an IcsRRule. It strips an optional "RRULE:" prefix,
 * splits the rest into NAME=VALUE pairs and converts each known name with a helper. FREQ is the
 * only required part. Missing parts default to interval 1, empty lists, a Monday week start and
 * null count and until.
 */
package com.example.cal.ics

import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone

object IcsRRuleParser {

    fun parse(rruleString: String, timeZone: TimeZone = TimeZone.currentSystemDefault()): IcsRRule {
        val body = rruleString.removePrefix("RRULE:")
        // Each part is split at its first '=', and parts with no '=' are dropped. toMap keeps the
        // last value for a repeated name, so "INTERVAL=2;INTERVAL=3" yields 3.
        val parts = body.split(";").mapNotNull { part ->
            val eq = part.indexOf('=')
            if (eq < 0) null else part.substring(0, eq) to part.substring(eq + 1)
        }.toMap()

        val freq = parts["FREQ"]?.let { IcsFrequency.valueOf(it) }
            ?: throw IllegalArgumentException("RRULE missing required FREQ: $rruleString")

        return IcsRRule(
            freq = freq,
            interval = parts["INTERVAL"]?.toInt() ?: 1,
            byDay = parts["BYDAY"]?.let { parseByDay(it) } ?: emptyList(),
            byMonthDays = parts["BYMONTHDAY"]?.let { parseIntList(it) } ?: emptyList(),
            byMonths = parts["BYMONTH"]?.let { parseIntList(it) } ?: emptyList(),
            byWeekNos = parts["BYWEEKNO"]?.let { parseIntList(it) } ?: emptyList(),
            bySetPos = parts["BYSETPOS"]?.let { parseBySetPos(it) } ?: emptyList(),
            byEaster = parts["BYEASTER"]?.let { parseIntList(it) } ?: emptyList(),
            byHours = parts["BYHOUR"]?.let { parseIntList(it) } ?: emptyList(),
            byMinutes = parts["BYMINUTE"]?.let { parseIntList(it) } ?: emptyList(),
            bySeconds = parts["BYSECOND"]?.let { parseIntList(it) } ?: emptyList(),
            wkst = parts["WKST"]?.let { parseDayCode(it) } ?: DayOfWeek.MONDAY,
            count = parts["COUNT"]?.toIntOrNull(),
            until = parts["UNTIL"]?.let { parseUntil(it, timeZone) },
        )
    }

    /**
     * Tokens that are not integers are skipped silently, so "1,x,3" yields [1, 3].
     */
    private fun parseIntList(value: String): List<Int> =
        value.split(",").mapNotNull { it.trim().toIntOrNull() }

    /**
     * Unlike parseIntList, a single bad token rejects the whole rule.
     */
    private fun parseBySetPos(value: String): List<Int> =
        value.split(",").map { token ->
            token.trim().toIntOrNull() ?: throw IllegalArgumentException("Invalid BYSETPOS value: '$token'")
        }

    private fun parseByDay(value: String): List<ByDayEntry> =
        value.split(",").map { token ->
            val match = Regex("""^([+-]?\d+)?([A-Z]{2})$""").matchEntire(token.trim())
                ?: throw IllegalArgumentException("Invalid BYDAY token: '$token'")
            ByDayEntry(
                ordinal = match.groupValues[1].toIntOrNull(),
                dayOfWeek = parseDayCode(match.groupValues[2]),
            )
        }

    private fun parseDayCode(code: String): DayOfWeek = when (code) {
        "MO" -> DayOfWeek.MONDAY
        "TU" -> DayOfWeek.TUESDAY
        "WE" -> DayOfWeek.WEDNESDAY
        "TH" -> DayOfWeek.THURSDAY
        "FR" -> DayOfWeek.FRIDAY
        "SA" -> DayOfWeek.SATURDAY
        "SU" -> DayOfWeek.SUNDAY
        else -> throw IllegalArgumentException("Unknown day code: '$code'")
    }

    private fun parseUntil(value: String, timeZone: TimeZone): LocalDate {
        // A null result from IcsDateTime.parse counts as invalid, and only the date part is
        // returned.
        val dt = IcsDateTime.parse(params = "", value, timeZone)
        return dt?.date ?: throw IllegalArgumentException("Invalid UNTIL value: '$value'")
    }
}
