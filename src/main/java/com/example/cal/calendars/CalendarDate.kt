package com.example.cal.calendars

/** A date in a calendar system: [day]-th day of the [label]-named month of [year]. */
data class CalendarDate(val year: Int, val label: MonthLabel, val day: Int)
