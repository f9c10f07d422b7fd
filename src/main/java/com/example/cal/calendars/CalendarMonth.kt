package com.example.cal.calendars

import kotlinx.datetime.LocalDate

/** A month in a calendar system: the month called [label], starting on ISO date [start]. */
data class CalendarMonth(val year: Int, val label: MonthLabel, val start: LocalDate, val length: Int)
