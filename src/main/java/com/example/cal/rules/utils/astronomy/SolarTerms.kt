package com.example.cal.rules.utils.astronomy

import com.example.cal.rules.utils.moon.AstronomicalTime
import kotlin.math.abs
import kotlin.time.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn

/**
 * The instants the sun's apparent longitude reaches multiples of 15 degrees.
 */
object SolarTerms {

    /** The sun's mean motion, in degrees per day. */
    private const val DEGREES_PER_DAY = 0.9856473

    private const val MAX_STEPS = 20

    /** Remaining gap, in degrees, at which the iteration stops. */
    private const val CONVERGED_DEGREES = 1e-7

    /**
     * The instant in [year] at which the sun's apparent longitude is [longitude] degrees.
     *
     * The seed counts from January 1 UTC at the sun's mean motion, taking the sun to be
     * near 280° then; the gap is then iterated away.
     */
    fun instant(year: Int, longitude: Int): Instant {
        // Any other longitude throws IllegalArgumentException.
        require(longitude % 15 == 0) { "A solar term is a multiple of 15 degrees, not $longitude" }

        val newYear = LocalDate(year, 1, 1).atStartOfDayIn(TimeZone.UTC).toJulianDay()
        // For longitude 0, the seed is (0 − 280).mod(360) = 80°, about 81 days after January 1, in
        // late March.
        var day = newYear + (longitude - 280).mod(360) / DEGREES_PER_DAY

        repeat(MAX_STEPS) {
            // The gap is wrapped into [−180, 180) so a sun just past the target pulls the estimate
            // back instead of forward almost a year.
            val gap = (longitude - SunPosition.apparentLongitude(day.toInstant()) + 180.0).mod(360.0) - 180.0
            day += gap / DEGREES_PER_DAY
            if (abs(gap) < CONVERGED_DEGREES) return day.toInstant()
        }
        // If the gap never falls below the threshold, the estimate after MAX_STEPS corrections is
        // returned unconverged.
        return day.toInstant()
    }

    private fun Instant.toJulianDay(): Double =
        AstronomicalTime.julianDay(this)

    private fun Double.toInstant(): Instant =
        AstronomicalTime.instantOf(this)
}
