package com.example.cal.ics

import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalDate

/**
 * Structured recurrence rule.
 *
 * Parts:
 *   FREQ, INTERVAL, COUNT, UNTIL, WKST
 *   BYDAY (incl. ordinals), BYMONTHDAY, BYMONTH, BYWEEKNO, BYHOUR, BYMINUTE, BYSECOND,
 *   BYSETPOS, BYEASTER
 *
 * Fields are lists so multi-valued parts (BYMONTHDAY=1,15) keep all their values.
 */
data class IcsRRule(
    val freq: IcsFrequency,
    val interval: Int = 1,
    val byDay: List<ByDayEntry> = emptyList(),
    val byMonthDays: List<Int> = emptyList(),
    val byMonths: List<Int> = emptyList(),
    val byWeekNos: List<Int> = emptyList(),
    val bySetPos: List<Int> = emptyList(),
    val byEaster: List<Int> = emptyList(),
    val byHours: List<Int> = emptyList(),
    val byMinutes: List<Int> = emptyList(),
    val bySeconds: List<Int> = emptyList(),
    /** Week start day; MONDAY is RFC default and is not emitted unless it differs. */
    val wkst: DayOfWeek = DayOfWeek.MONDAY,
    val count: Int? = null,
    val until: LocalDate? = null,
) {
    /** Single-value convenience accessors; null unless the list holds exactly one value. */
    val byMonthDay: Int? get() = byMonthDays.singleOrNull()
    /**
     * Like byMonthDay, this returns null for BYMONTH=1,6 as well as for no BYMONTH, so code that
     * must see every value reads byMonths.
     */
    val byMonth: Int? get() = byMonths.singleOrNull()
    val byWeekNo: Int? get() = byWeekNos.singleOrNull()

    /**
     * True under any FREQ when BYHOUR, BYMINUTE or BYSECOND is set, so FREQ=DAILY with BYHOUR=9,17
     * counts as sub-daily.
     */
    fun isSubDaily(): Boolean =
        freq.isSubDaily() ||
            byHours.isNotEmpty() ||
            byMinutes.isNotEmpty() ||
            bySeconds.isNotEmpty()
}
