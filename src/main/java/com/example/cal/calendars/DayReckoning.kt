package com.example.cal.calendars

import kotlin.time.Instant

import kotlinx.datetime.LocalDate

/**
 * A calendar's rule for where its days begin, read in each direction: the instant a
 * date starts, and the date an instant falls in.
 */
interface DayReckoning {
    /**
     * Both directions follow one rule, so dateOf(startOf(date)) gives date.
     */
    fun startOf(date: LocalDate): Instant
    fun dateOf(instant: Instant): LocalDate
}
