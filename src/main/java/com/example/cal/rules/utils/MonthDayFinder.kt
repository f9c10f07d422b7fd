package com.example.cal.rules.utils

import com.example.cal.extensions.atEndOfMonth
import com.example.cal.extensions.minusDays
import com.example.cal.extensions.plusDays
import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalDate
import kotlin.math.abs

object MonthDayFinder {
    // Days counted as weekdays by default
    private val DEFAULT_WEEKDAYS = setOf(
        DayOfWeek.MONDAY,
        DayOfWeek.TUESDAY,
        DayOfWeek.WEDNESDAY,
        DayOfWeek.THURSDAY,
        DayOfWeek.FRIDAY
    )

    // Returns the Xth day (given by type) of a month at a specified year.
    // Optionally, you can define which days you want to be classed as WEEKDAYs.
    // by default, WEEKDAYs are MON-FRI.
    fun nthDay(year: Int, month: Int, x: Int, type: DayType, weekdays: Set<DayOfWeek> = DEFAULT_WEEKDAYS): LocalDate {
        // Positive x counts from the month's start and negative x from its end, so zero has no
        // position.
        if (x == 0) throw IllegalArgumentException("x cannot be 0")
        // WEEKEND is the complement of the weekday set, so a custom set redefines both types.
        val targetDays = if (type == DayType.WEEKDAY) weekdays else DayOfWeek.entries.toSet().minus(weekdays)
        // With no target day the walks below would never end.
        if (targetDays.isEmpty()) throw IllegalArgumentException("No day of the week is a $type day")
        val direction = if (x > 0) 1 else -1
        val n = abs(x)

        // --- 1. ANCHOR THE FIRST TARGET DATE ---
        // If going forward, start at 1st and walk forward to the first valid day.
        // If going backward, start at the end of the month and walk backward to the first valid day.
        val startDate = LocalDate(year, month, 1)
        // The anchor is already the first match, so the loop below takes only n-1 further steps.
        var currentDate = if (direction == 1) {
            skipToTarget(startDate, targetDays, direction)
        } else {
            skipToTarget(startDate.atEndOfMonth(), targetDays, direction)
        }

        // --- 2. WALK THE REMAINING STEPS ---
        // Step day-by-day, but pause and skip whenever we hit a day not in `targetDays`.
        for (count in 1 until n) {
            // Take a raw 1-day step forward (+1) or backward (-1)
            val steppedDate = if (direction == 1) currentDate.plusDays(1) else currentDate.minusDays(1)

            // Skip to the next valid day in the chosen direction
            currentDate = skipToTarget(steppedDate, targetDays, direction)
        }

        // --- 3. ENFORCE THE MONTH ---
        // If the resulting date jumped past the current month, or the start date jumped
        // backward into a previous month, throw an error.
        if (currentDate.year != year || currentDate.monthNumber != month) {
            // skipToTarget can walk out of the month, so the month is checked once at the end.
            // E.g. February 2021 has 20 weekdays, so x = 21 lands on 1 March and throws.
            throw IllegalArgumentException("Month does not contain $n $type days")
        }

        return currentDate
    }

    // Walks from the date in the given direction until it lands on one of targetDays.
    private fun skipToTarget(date: LocalDate, targetDays: Set<DayOfWeek>, direction: Int): LocalDate {
        // A date that is already a target day is returned unchanged.
        var d = date
        while (d.dayOfWeek !in targetDays) {
            d = if (direction == 1) d.plusDays(1) else d.minusDays(1)
        }
        return d
    }
}
