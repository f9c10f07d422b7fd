package com.example.cal

import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone

/**
 * Clock and place context a rule resolves against: a start time, a
 * timezone, an optional default place, and optional per-date place and
 * timezone lookups.
 */
data class RuleClock(
    val startTime: LocalTime,
    val timeZone: TimeZone,
    val place: GeoPoint? = null,
    val away: ((LocalDate) -> GeoPoint?)? = null,
    val zoneOn: ((LocalDate) -> TimeZone?)? = null
) {
    /** The place on [date] (the away lookup overrides the default
     * when it yields a place). */
    fun placeOn(date: LocalDate): GeoPoint? = away?.invoke(date) ?: place

    /** The timezone in force on [date] (the zone lookup overrides
     * the default when it yields a zone). */
    fun timeZoneOn(date: LocalDate): TimeZone = zoneOn?.invoke(date) ?: timeZone

    /**
     * True whenever either lookup is set, even if it yields null for every date. In that case
     * placeOn and timeZoneOn fall back to the defaults.
     */
    val changesByDate: Boolean get() = away != null || zoneOn != null

    companion object {
        /** Default clock: midnight in UTC. */
        val DEFAULT: RuleClock = RuleClock(LocalTime(0, 0), TimeZone.UTC)
    }
}
