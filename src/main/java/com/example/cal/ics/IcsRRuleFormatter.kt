package com.example.cal.ics

import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime

/**
 * Render an [IcsRRule] back into RRULE value text (no `RRULE:` prefix).
 * Parts are emitted in a fixed order so output is deterministic. WKST is
 * emitted only when it differs from the RFC default (MONDAY).
 *
 * Multi-valued BYxxx parts emit as comma-joined lists. BYDAY tokens come from
 * [ByDayEntry.toRRuleToken].
 *
 * [untilTime] decides the [IcsRRule.until] value format: `null` → DATE form,
 * otherwise DATE-TIME with the given time on the UNTIL date.
 */
fun IcsRRule.toRRuleString(untilTime: LocalTime? = null): String {
    val parts = mutableListOf("FREQ=$freq")
    // INTERVAL=1 is the default, so it is omitted; INTERVAL=2 is written.
    if (interval != 1) parts.add("INTERVAL=$interval")
    if (byMonths.isNotEmpty()) parts.add("BYMONTH=${byMonths.joinToString(",")}")
    if (byWeekNos.isNotEmpty()) parts.add("BYWEEKNO=${byWeekNos.joinToString(",")}")
    if (byMonthDays.isNotEmpty()) parts.add("BYMONTHDAY=${byMonthDays.joinToString(",")}")
    if (byDay.isNotEmpty()) {
        // Each entry renders like "-1FR" or "MO"; a null ordinal adds no prefix.
        parts.add("BYDAY=${byDay.joinToString(",") { it.toRRuleToken() }}")
    }
    if (byHours.isNotEmpty()) parts.add("BYHOUR=${byHours.joinToString(",")}")
    if (byMinutes.isNotEmpty()) parts.add("BYMINUTE=${byMinutes.joinToString(",")}")
    if (bySeconds.isNotEmpty()) parts.add("BYSECOND=${bySeconds.joinToString(",")}")
    if (bySetPos.isNotEmpty()) parts.add("BYSETPOS=${bySetPos.joinToString(",")}")
    if (byEaster.isNotEmpty()) parts.add("BYEASTER=${byEaster.joinToString(",")}")
    // An explicit WKST=MO is dropped on output; as MONDAY is the default, the rule means the same.
    if (wkst != DayOfWeek.MONDAY) parts.add("WKST=${wkst.toRRuleCode()}")
    count?.let { parts.add("COUNT=$it") }
    until?.let { parts.add("UNTIL=${formatUntil(it, untilTime)}") }
    return parts.joinToString(";")
}

private fun formatUntil(date: LocalDate, time: LocalTime?): String =
    if (time == null) IcsTextEncoding.formatDate(date)
    else IcsTextEncoding.formatDateTime(date, time)

/** BYDAY token: optional ordinal prefix followed by weekday code. */
fun ByDayEntry.toRRuleToken(): String = "${ordinal ?: ""}${dayOfWeek.toRRuleCode()}"

/**
 * Two-letter codes shared by BYDAY and WKST; any other value throws instead of writing an unknown
 * code.
 */
fun DayOfWeek.toRRuleCode(): String = when (this) {
    DayOfWeek.MONDAY -> "MO"
    DayOfWeek.TUESDAY -> "TU"
    DayOfWeek.WEDNESDAY -> "WE"
    DayOfWeek.THURSDAY -> "TH"
    DayOfWeek.FRIDAY -> "FR"
    DayOfWeek.SATURDAY -> "SA"
    DayOfWeek.SUNDAY -> "SU"
    else -> throw IllegalArgumentException("Unsupported DayOfWeek: $this")
}
