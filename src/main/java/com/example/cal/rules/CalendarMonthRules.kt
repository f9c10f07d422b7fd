package com.example.cal.rules

import com.example.cal.calendars.CalendarMonth
import com.example.cal.calendars.CalendarSystem
import com.example.cal.calendars.nextMonth

/** The months starting with [from] and continuing indefinitely, or up to the calendar's last month. */
internal fun monthsFrom(calendar: CalendarSystem, from: CalendarMonth): Sequence<CalendarMonth> =
    generateSequence(from) { calendar.nextMonth(it) }
