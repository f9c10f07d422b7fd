package com.example.cal.rules.utils.astronomy

import com.example.cal.GeoPoint
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Instant
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.plus

/**
 * Moonrise and moonset for a day and place, by scanning for the instants
 * the Moon's centre crosses its standard rise/set altitude.
 */
object MoonEvents {
    // Scan step; each crossing is bracketed between two consecutive samples.
    private val STEP = 10.minutes
    /**
     * Ten minutes halved 30 times leaves a bracket of about 0.6 microseconds.
     */
    private const val BISECTIONS = 30

    /**
     * The `rising` (or setting) crossings that fall on [date]'s local day.
     */
    fun crossings(date: LocalDate, zone: TimeZone, place: GeoPoint, rising: Boolean): List<Instant> {
        val start = date.atStartOfDayIn(zone)
        val end = date.plus(1, DateTimeUnit.DAY).atStartOfDayIn(zone)
        val found = mutableListOf<Instant>()

        var previous = start
        var aboveRise = above(previous, place)
        while (previous < end) {
            // The last step is clamped to `end`, so the scan never samples past the local day,
            // even on days longer or shorter than 24 hours.
            val next = minOf(previous + STEP, end)
            val nextAbove = above(next, place)
            // Only changes in the requested direction count: for `rising`, below to above;
            // otherwise above to below.
            if (nextAbove != aboveRise && nextAbove == rising) {
                found.add(bisect(previous, next, place, rising))
            }
            previous = next
            aboveRise = nextAbove
        }
        // The bracket lies within [start, end], so this only drops a crossing that lands on `end`
        // itself, which belongs to the next day.
        return found.filter { it >= start && it < end }
    }

    /** Moon's altitude minus its standard rise/set altitude; the event is where this crosses zero. */
    private fun margin(instant: Instant, place: GeoPoint): Double {
        val (altitude, standard) = MoonPosition.altitudeAndSettingAltitude(
            instant, place.latitude, place.longitude,
        )
        return altitude - standard
    }

    /** Whether the Moon's centre is above its standard rise/set altitude. */
    private fun above(instant: Instant, place: GeoPoint): Boolean =
        margin(instant, place) > 0.0

    /** Narrow a bracket around a crossing by bisection. */
    private fun bisect(from: Instant, to: Instant, place: GeoPoint, rising: Boolean): Instant {
        var lo = from
        var hi = to
        repeat(BISECTIONS) {
            val mid = lo + (hi - lo) / 2
            // Keeps `hi` on the side the event moves into and `lo` on the side it leaves, so the
            // crossing stays between them.
            if (above(mid, place) == rising) hi = mid else lo = mid
        }
        return lo + (hi - lo) / 2
    }
}
