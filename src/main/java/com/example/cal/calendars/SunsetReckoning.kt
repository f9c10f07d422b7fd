/*
 * Treats each date as beginning at the previous date's sunset at a fixed location, so startOf(d)
 * is the sunset of d minus one day. dateOf searches for the first date whose sunset lies after the
 * instant. Sunsets are cached in an immutable map that is swapped out whenever a new one is
 * computed.
 */
package com.example.cal.calendars

import com.example.cal.extensions.minusDays
import com.example.cal.extensions.plusDays
import com.example.cal.rules.utils.astronomy.SunEvents
import kotlin.time.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/** Sunset day reckoning: each day begins at the previous day's sunset. */
class SunsetReckoning(
    private val latitude: Double,
    private val longitude: Double,
) : DayReckoning {
    @Volatile private var computed = mapOf<LocalDate, Instant>()

    private fun sunset(date: LocalDate): Instant {
        computed[date]?.let { return it }
        val sunset = SunEvents.sunset(date, latitude, longitude)
            ?: throw IllegalArgumentException("No sunset at $latitude, $longitude on $date")
        computed = computed + (date to sunset)
        return sunset
    }

    override fun startOf(date: LocalDate): Instant = sunset(date.minusDays(1))

    override fun dateOf(instant: Instant): LocalDate {
        var candidate = instant.toLocalDateTime(TimeZone.UTC).date.minusDays(1)
        // Example: an instant on 5 March UTC, after that day's sunset, starts at 4 March, moves to
        // 5 March, then to 6 March, whose sunset is later, giving 6 March; that date starts at 5
        // March's sunset.
        while (sunset(candidate) <= instant) candidate = candidate.plusDays(1)
        return candidate
    }
}
