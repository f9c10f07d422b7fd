package com.example.cal.ics

import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalDate

/**
 * Parses an iCalendar RRULE value string into an [IcsRRule].
 *
 * Accepts both the bare value and the `RRULE:` property form (the prefix is stripped
 * when written as `RRULE:` or `rrule:`). Parts that are not modeled are ignored,
 * but malformed tokens for a modeled part (FREQ, INTERVAL, BYDAY, BYMONTHDAY, BYMONTH,
 * BYWEEKNO, BYSETPOS, BYEASTER, WKST, COUNT, UNTIL) throw [IllegalArgumentException].
 *
 * BYDAY is parsed as comma-separated, optionally-signed-ordinal + 2-letter weekday
 * (e.g. `"1MO,-1FR"`).
 */
object RRuleParser {

    fun parse(raw: String): IcsRRule {
        // Only the all-upper or all-lower prefix is removed. A mixed-case prefix stays in the
        // first part name, and the parse then fails on a missing FREQ.
        val body = raw.trim()
            .removePrefix("RRULE:")
            .removePrefix("rrule:")
            .trim()
        require(body.isNotEmpty()) { "Empty RRULE" }

        // associate keeps the last value for a repeated name, so "FREQ=DAILY;FREQ=WEEKLY" yields
        // WEEKLY.
        val parts = body.split(";")
            .filter { it.isNotBlank() }
            .associate { part ->
                val eq = part.indexOf('=')
                // Rejects a part with no '=' and one with an empty name such as "=X". An empty
                // value after '=' is still accepted.
                require(eq > 0) { "Malformed RRULE part '$part' in '$raw'" }
                // Names are upper-cased here, but values keep their case. Each value parser
                // handles case on its own.
                part.substring(0, eq).trim().uppercase() to part.substring(eq + 1).trim()
            }

        val freqToken = parts["FREQ"] ?: throw IllegalArgumentException("RRULE missing required FREQ: '$raw'")
        val freq = parseFrequency(freqToken)

        val interval = parts["INTERVAL"]?.let { parsePositiveInt(it, "INTERVAL") } ?: 1

        val byDay = parts["BYDAY"]?.let { parseByDay(it) } ?: emptyList()
        // List values take any sign, including zero, with no range check. An empty value gives an
        // empty list, the same as an absent part.
        val byMonthDays = parts["BYMONTHDAY"]?.let { parseIntList(it) } ?: emptyList()
        val byMonths = parts["BYMONTH"]?.let { parseIntList(it) } ?: emptyList()
        val byWeekNos = parts["BYWEEKNO"]?.let { parseIntList(it) } ?: emptyList()
        val bySetPos = parts["BYSETPOS"]?.let { parseIntList(it) } ?: emptyList()
        val byEaster = parts["BYEASTER"]?.let { parseIntList(it) } ?: emptyList()

        // WKST defaults to MONDAY. A malformed WKST code throws rather than reading
        // as present+MONDAY.
        val wkst = parts["WKST"]?.let { parseDayOfWeek(it) } ?: DayOfWeek.MONDAY
        val count = parts["COUNT"]?.let { parsePositiveInt(it, "COUNT") }
        val until = parts["UNTIL"]?.let { parseUntil(it) }

        return IcsRRule(
            freq = freq,
            interval = interval,
            byDay = byDay,
            byMonthDays = byMonthDays,
            byMonths = byMonths,
            byWeekNos = byWeekNos,
            bySetPos = bySetPos,
            byEaster = byEaster,
            wkst = wkst,
            count = count,
            until = until,
        )
    }

    /** Lenient variant: returns null instead of throwing on a malformed modeled token. */
    fun parseOrNull(raw: String): IcsRRule? = try {
        parse(raw)
    } catch (e: IllegalArgumentException) {
        null
    }

    private fun parseFrequency(token: String): IcsFrequency = when (token.uppercase()) {
        "WEEKLY" -> IcsFrequency.WEEKLY
        "YEARLY" -> IcsFrequency.YEARLY
        "DAILY" -> IcsFrequency.DAILY
        "MONTHLY" -> IcsFrequency.MONTHLY
        else -> throw IllegalArgumentException("Unsupported or invalid FREQ: '$token'")
    }

    private fun parseByDay(value: String): List<ByDayEntry> = value.split(",")
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .map { entry ->
            val codeStart = entry.indexOfFirst { it.isLetter() }
            // An entry with no letter, such as "1", has no weekday code.
            require(codeStart >= 0) { "Malformed BYDAY entry '$entry'" }
            val ordinalStr = entry.substring(0, codeStart)
            val code = entry.substring(codeStart)
            // "-1FR" gives ordinal -1 and FRIDAY, and "2MO" gives 2 and MONDAY. A bare "MO" gives
            // a null ordinal.
            val ordinal = if (ordinalStr.isEmpty()) null
            else ordinalStr.toIntOrNull()
                ?: throw IllegalArgumentException("Malformed BYDAY ordinal in '$entry'")
            ByDayEntry(ordinal, parseDayOfWeek(code))
        }

    private fun parseDayOfWeek(code: String): DayOfWeek = when (code.trim().uppercase()) {
        "MO" -> DayOfWeek.MONDAY
        "TU" -> DayOfWeek.TUESDAY
        "WE" -> DayOfWeek.WEDNESDAY
        "TH" -> DayOfWeek.THURSDAY
        "FR" -> DayOfWeek.FRIDAY
        "SA" -> DayOfWeek.SATURDAY
        "SU" -> DayOfWeek.SUNDAY
        else -> throw IllegalArgumentException("Invalid weekday code: '$code'")
    }

    private fun parseIntList(value: String): List<Int> = value.split(",")
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .map { it.toIntOrNull() ?: throw IllegalArgumentException("Malformed integer '$it' in '$value'") }

    private fun parsePositiveInt(value: String, field: String): Int {
        val n = value.toIntOrNull() ?: throw IllegalArgumentException("$field must be an integer but was '$value'")
        require(n >= 1) { "$field must be >= 1 but was $n" }
        return n
    }

    /** UNTIL is kept as a date; a `YYYYMMDDTHHMMSSZ` form reduces to its date part. */
    private fun parseUntil(value: String): LocalDate {
        // Time and zone after 'T' are dropped, leaving the eight date digits.
        val datePart = value.substringBefore('T').trim()
        require(datePart.length == 8) { "Malformed UNTIL date: '$value'" }
        val year = datePart.substring(0, 4).toIntOrNull()
        val month = datePart.substring(4, 6).toIntOrNull()
        val day = datePart.substring(6, 8).toIntOrNull()
        require(year != null && month != null && day != null) { "Malformed UNTIL date: '$value'" }
        // Out-of-range digits such as month 13 are rejected by LocalDate with
        // IllegalArgumentException, which parseOrNull also catches.
        return LocalDate(year, month, day)
    }
}
