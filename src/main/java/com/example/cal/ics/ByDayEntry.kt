package com.example.cal.ics

import kotlinx.datetime.DayOfWeek

/**
 * One entry of an RRULE `BYDAY` list. A bare weekday (`BYDAY=MO,FR`) has [ordinal] null,
 * while an entry such as `-1MO` or `+2MO` also names an occurrence within the month or
 * year, e.g. -1 for the last Monday or 2 for the second Monday.
 */
data class ByDayEntry(val ordinal: Int? = null, val dayOfWeek: DayOfWeek)
