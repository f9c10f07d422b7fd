package com.example.cal.rules.utils.astronomy

import com.example.cal.rules.utils.moon.AstronomicalTime
import kotlin.math.abs
import kotlin.time.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn

/**
 * The sidereal frame: zodiac longitudes measured against the fixed stars rather than the
 * equinox.
 *
 * A sidereal longitude is a tropical one less the Lahiri ayanamsa, which is pinned at
 * [EPOCH_JULIAN_DAY] and advances from there with general precession.
 */
object Sidereal {

    /** Lahiri's ayanamsa at [EPOCH_JULIAN_DAY], in degrees. */
    private const val LAHIRI_AT_EPOCH = 23.245524743

    /** The Julian Day the ayanamsa is pinned at. */
    private const val EPOCH_JULIAN_DAY = 2_435_553.5

    /** The sun's mean motion, in degrees per day. */
    private const val DEGREES_PER_DAY = 0.9856473

    /** The ayanamsa at [instant], in degrees: how far the sidereal frame has slid back from the equinox. */
    fun lahiriAyanamsa(instant: Instant): Double {
        val t = centuries(instant)
        // The epoch as T is (2435553.5 − 2451545) / 36525 ≈ −0.4378 centuries.
        val t0 = (EPOCH_JULIAN_DAY - AstronomicalTime.J2000) / 36525.0
        // Only the precession accumulated since the epoch is added, converted from arcseconds to
        // degrees.
        return LAHIRI_AT_EPOCH + (precession(t) - precession(t0)) / 3600.0
    }

    /** The sun's sidereal longitude at [instant], in [0°, 360°). */
    fun sunLongitude(instant: Instant): Double =
        sidereal(SunPosition.apparentLongitude(instant), instant)

    /** The moon's sidereal longitude at [instant], in [0°, 360°). */
    fun moonLongitude(instant: Instant): Double =
        sidereal(MoonPosition.apparentLongitude(instant), instant)

    /**
     * The instant in [year] at which the sun's sidereal longitude is [longitude] degrees.
     *
     * The seed counts from January 1 UTC at the sun's mean motion, with the sidereal sun
     * taken as about 24 degrees behind a tropical 280°; the gap is then iterated away.
     */
    fun sunReaches(year: Int, longitude: Int): Instant {
        val newYear = LocalDate(year, 1, 1).atStartOfDayIn(TimeZone.UTC).toJulianDay()
        // For longitude 0, the seed is (0 + 24 − 280).mod(360) = 104°, which at mean motion is
        // about 105.5 days after January 1, around mid-April.
        var day = newYear + (longitude + 24 - 280).mod(360) / DEGREES_PER_DAY
        repeat(20) {
            // The gap is wrapped into [−180, 180) so the step goes the short way round. A target
            // of 0 with the sun at 359.9 gives +0.1, not −359.9.
            val gap = (longitude - sunLongitude(day.toInstant()) + 180.0).mod(360.0) - 180.0
            day += gap / DEGREES_PER_DAY
            if (abs(gap) < 1e-7) return day.toInstant()
        }
        // After 20 steps without reaching 1e-7°, the latest estimate is returned as it is.
        return day.toInstant()
    }

    /** Rotate a tropical longitude into the fixed-star frame at [instant]. */
    private fun sidereal(tropical: Double, instant: Instant): Double =
        (tropical - Nutation.inLongitude(centuries(instant)) / 3600.0 -
            lahiriAyanamsa(instant)).mod(360.0)

    /** Julian centuries of Terrestrial Time since J2000. */
    private fun centuries(instant: Instant): Double {
        val dynamicalTime = AstronomicalTime.ttFromUt(AstronomicalTime.julianDay(instant))
        return (dynamicalTime - AstronomicalTime.J2000) / 36525.0
    }

    /** General precession in ecliptic longitude: arcseconds accumulated at T = [t]. */
    private fun precession(t: Double): Double =
        5029.0966 * t + 1.11113 * t * t - 0.000006 * t * t * t

    private fun Instant.toJulianDay(): Double =
        AstronomicalTime.julianDay(this)

    private fun Double.toInstant(): Instant =
        AstronomicalTime.instantOf(this)
}
