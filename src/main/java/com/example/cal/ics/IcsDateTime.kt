/*
 * Parses one iCalendar date or date-time into wall time in the caller's zone, while remembering
 * the zone it was written in. parse matches the basic yyyyMMdd[THHmmss[Z]] form and builds a
 * LocalDate and a LocalTime. It then takes the declared zone from the Z suffix or the TZID
 * parameter, and converts only when that zone resolves.
 */
package com.example.cal.ics

import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime

/**
 * One DATE or DATE-TIME value (DTSTART, DTEND, an RDATE/EXDATE token or UNTIL), as wall time in
 * the parse zone. [time] is null for a DATE value. [declaredZone] is the zone the value was
 * written in: `"UTC"` for a trailing `Z`, the TZID id, or null for a DATE or floating value.
 */
internal data class IcsDateTime(
    val date: LocalDate,
    val time: LocalTime?,
    val declaredZone: String?,
) {

    companion object {
        /**
         * Groups 1-3 are year, month and day, groups 4-6 the optional time, and group 7 is Z or
         * empty; dashed forms and periods do not match.
         */
        private val DATE_TIME = Regex("""^(\d{4})(\d{2})(\d{2})(?:T(\d{2})(\d{2})(\d{2})(Z?))?$""")

        /**
         * Reads [value] under the property's parameter text [params] (such as
         * `TZID=Europe/Berlin`, `VALUE=DATE` or ""). A UTC value, and one whose TZID resolves, is
         * converted to [timeZone]'s wall clock; a DATE, a floating value and one with an unknown
         * TZID are kept as written. Anything else unreadable gives null, never a throw.
         */
        fun parse(params: String, value: String, timeZone: TimeZone): IcsDateTime? {
            val match = DATE_TIME.matchEntire(value.trim()) ?: return null
            // Every group becomes an Int; group 0 and a Z or empty group 7 come out null, but only
            // groups 1-6 are read.
            val g = match.groupValues.map { it.toIntOrNull() }
            // LocalDate throws on an impossible date such as month 13 in 20241308, and the throw
            // becomes null.
            val date = runCatching { LocalDate(g[1]!!, g[2]!!, g[3]!!) }.getOrNull() ?: return null
            // No time part: a DATE value, which is never converted.
            if (match.groupValues[4].isEmpty()) return IcsDateTime(date, null, null)
            val time = runCatching { LocalTime(g[4]!!, g[5]!!, g[6]!!) }.getOrNull() ?: return null
            val wall = LocalDateTime(date, time)

            // A Z suffix wins over any TZID; otherwise the first TZID= among the ;-separated
            // parameters is taken, or null if there is none.
            val id = if (match.groupValues[7] == "Z") UTC
            else params.split(";").firstOrNull { it.startsWith("TZID=") }?.removePrefix("TZID=")
            // Floating, or a zone id that doesn't resolve: the wall time stays as written.
            val zone = when (id) {
                null -> null
                UTC -> TimeZone.UTC
                else -> runCatching { TimeZone.of(id) }.getOrNull()
            } ?: return IcsDateTime(date, time, id)
            // The wall time is placed in its declared zone and read back in timeZone:
            // 20240131T235959Z in Berlin becomes 2024-02-01 00:59:59, while declaredZone still
            // says UTC.
            val local = wall.toInstant(zone).toLocalDateTime(timeZone)
            return IcsDateTime(local.date, local.time, id)
        }

        /** The [declaredZone] of a `Z` value, as the writer and the expander test it. */
        private const val UTC = "UTC"
    }
}
