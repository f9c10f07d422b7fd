package com.example.cal.calendars

import com.example.cal.rules.utils.moon.AstronomicalTime

import kotlin.time.Instant

import kotlinx.datetime.LocalDate

/**
 * The day count from which every date conversion in this library is done: whole days,
 * proleptic Gregorian, with day 1 = 0001-1-1.
 */
object FixedDay {
    /**
     * For example, 1970-01-01 gives 719163 and 0001-01-01 gives 1.
     */
    fun of(date: LocalDate): Int = (date.toEpochDays() + UNIX_EPOCH).toInt()

    fun toDate(fixed: Int): LocalDate = LocalDate.fromEpochDays(fixed - UNIX_EPOCH)

    /** The noon of this fixed day, as an instant. */
    fun toInstantAtNoon(fixed: Int): Instant = AstronomicalTime.instantOf(fixed + JULIAN_DAY_OF_FIXED_DAY_ZERO.toDouble())

    /** The fixed day of a date in the Julian calendar. */
    fun ofJulian(year: Int, month: Int, day: Int): Int {
        // The expression (367 * month - 362) / 12 counts 61 days before March. Julian January and
        // February hold 59 or 60 days, hence -2 or -1.
        val leapAdjustment = if (month <= 2) 0 else if (JulianCalendar.isLeap(year)) -1 else -2
        return JULIAN_EPOCH - 1 + 365 * (year - 1) + (year - 1).floorDiv(4) +
            (367 * month - 362).floorDiv(12) + leapAdjustment + day
    }

    private const val UNIX_EPOCH = 719163L // fixed day of 1970-1-1
    // Fixed day of Julian 1-1-1.
    private const val JULIAN_EPOCH = -1
    // Julian Day number at noon of fixed day zero.
    private const val JULIAN_DAY_OF_FIXED_DAY_ZERO = 1721425
}
