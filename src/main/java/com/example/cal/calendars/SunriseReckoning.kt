/*
 * Maps each date to that date's sunrise at a fixed latitude and longitude, and maps instants back
 * to dates. Sunrises are cached in an immutable map that is replaced on each new entry, and dateOf
 * works through the same cached lookup as startOf.
 */
package com.example.cal.calendars

import com.example.cal.extensions.minusDays
import com.example.cal.extensions.plusDays
import com.example.cal.rules.utils.astronomy.SunEvents
import kotlin.time.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/** Day reckoning in which each day begins at local sunrise. */
class SunriseReckoning(
    private val latitude: Double,
    private val longitude: Double,
) : DayReckoning {
    @Volatile private var computed = mapOf<LocalDate, Instant>()

    private fun sunrise(date: LocalDate): Instant {
        computed[date]?.let { return it }
        // A null result from SunEvents becomes an exception, which also reaches callers of startOf
        // and dateOf.
        val sunrise = SunEvents.sunrise(date, latitude, longitude)
            ?: throw IllegalArgumentException("No sunrise at $latitude, $longitude on $date")
        computed = computed + (date to sunrise)
        return sunrise
    }

    override fun startOf(date: LocalDate): Instant = sunrise(date)

    override fun dateOf(instant: Instant): LocalDate {
        var candidate = instant.toLocalDateTime(TimeZone.UTC).date.plusDays(1)
        // Example: an instant on 5 March UTC, before that day's sunrise, starts at 6 March, steps
        // to 5 March, then to 4 March, whose sunrise is earlier, so the result is 4 March.
        while (sunrise(candidate) > instant) candidate = candidate.minusDays(1)
        return candidate
    }
}
