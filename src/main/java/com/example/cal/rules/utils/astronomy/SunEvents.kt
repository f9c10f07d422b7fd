package com.example.cal.rules.utils.astronomy

import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.time.Duration.Companion.hours
import kotlin.time.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn

/**
 * Instants of sunset and sunrise at a geographic location, found by bisecting
 * the crossing of the standard altitude.
 *
 * The daily transit is guessed from mean solar time (12:00 UTC minus
 * longitude / 15 hours).
 */
object SunEvents {

    /** Standard altitude of the sun at rising and setting, degrees. */
    private const val STANDARD_ALTITUDE = -0.8333

    /**
     * Each step halves a 12-hour bracket, so 40 steps narrow it to about 12 h / 2^40, roughly 40
     * ns.
     */
    private const val STEPS = 40

    /** The local date's nominal sunset, or null when the sun never sets. */
    fun sunset(date: LocalDate, latitude: Double, longitude: Double): Instant? {
        val start = date.atStartOfDayIn(TimeZone.UTC)
        // Mean solar noon, with east longitude positive: at longitude 30 it is 10:00 UTC, and at
        // -90 it is 18:00 UTC.
        val noon = start + (12.0 - longitude / 15.0).hours
        var lo = noon
        var hi = noon + 12.hours
        // Sunset needs the sun above the standard altitude at noon and below it 12 h later.
        // Otherwise there is no crossing to bracket, so the result is null.
        if (altitude(lo, latitude, longitude) <= STANDARD_ALTITUDE) return null
        if (altitude(hi, latitude, longitude) >= STANDARD_ALTITUDE) return null
        repeat(STEPS) {
            val mid = lo + (hi - lo) / 2
            // Keeps lo above the standard altitude and hi below it.
            if (altitude(mid, latitude, longitude) > STANDARD_ALTITUDE) lo = mid else hi = mid
        }
        return lo + (hi - lo) / 2
    }

    /** The local date's nominal sunrise, or null when the sun never rises. */
    fun sunrise(date: LocalDate, latitude: Double, longitude: Double): Instant? {
        val start = date.atStartOfDayIn(TimeZone.UTC)
        val noon = start + (12.0 - longitude / 15.0).hours
        var lo = noon - 12.hours
        var hi = noon
        // Sunrise needs the sun below the standard altitude 12 h before noon and above it at noon.
        // Otherwise the result is null.
        if (altitude(lo, latitude, longitude) >= STANDARD_ALTITUDE) return null
        if (altitude(hi, latitude, longitude) <= STANDARD_ALTITUDE) return null
        repeat(STEPS) {
            val mid = lo + (hi - lo) / 2
            // Keeps lo below the standard altitude and hi above it.
            if (altitude(mid, latitude, longitude) < STANDARD_ALTITUDE) lo = mid else hi = mid
        }
        return lo + (hi - lo) / 2
    }

    /** Apparent altitude of the sun, degrees, for the hour-angle equation. */
    fun altitude(instant: Instant, latitude: Double, longitude: Double): Double {
        val equatorial = SunPosition.apparentEquatorial(instant)
        // Local hour angle is Greenwich sidereal time plus east longitude, minus right ascension.
        // It is left unnormalised because only its cosine is used.
        val hourAngle =
            radians(SunPosition.apparentSiderealTime(instant) + longitude) - equatorial.rightAscension
        val lat = radians(latitude)
        return degrees(
            asin(
                sin(lat) * sin(equatorial.declination) +
                    cos(lat) * cos(equatorial.declination) * cos(hourAngle),
            ),
        )
    }

    private fun radians(degrees: Double): Double = degrees * PI / 180.0

    private fun degrees(radians: Double): Double = radians * 180.0 / PI
}
