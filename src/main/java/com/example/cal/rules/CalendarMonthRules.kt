package com.example.cal.rules

import com.example.cal.calendars.CalendarMonth
import com.example.cal.calendars.CalendarSystem
import com.example.cal.calendars.nextMonth

/** The months starting with [from] and continuing indefinitely. */
internal fun monthsFrom(calendar: CalendarSystem, from: CalendarMonth): Sequence<CalendarMonth> =
    generateSequence(from) { calendar.nextMonth(it) }
