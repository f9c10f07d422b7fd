/*
 * Ties each weekday code in rule text to its kotlinx.datetime DayOfWeek, so a parsed code can be
 * compared with a date's dayOfWeek.
 */
package com.example.cal.enums

import kotlinx.datetime.DayOfWeek

/**
 * Day codes as written in rule text, in week order from Monday.
 */
enum class DayCode(val dayOfWeek: DayOfWeek) {
    Mon(DayOfWeek.MONDAY),
    Tue(DayOfWeek.TUESDAY),
    Wed(DayOfWeek.WEDNESDAY),
    Thu(DayOfWeek.THURSDAY),
    Fri(DayOfWeek.FRIDAY),
    Sat(DayOfWeek.SATURDAY),
    Sun(DayOfWeek.SUNDAY);
}
