package com.example.cal.calendars

/**
 * A month's name within its calendar: the month's ordinal [number] (from 1), and whether it is
 * the [leap] (intercalary or repeated) month carrying that number, e.g. Hebrew Adar I = (5, true).
 */
data class MonthLabel(val number: Int, val leap: Boolean = false)
