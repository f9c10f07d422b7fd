package com.example.cal.rules.utils.solar

import com.example.cal.GeoPoint
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.tan
import kotlin.time.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime

/**
 * Where the sun is at a given instant, computed locally.
 *
 * The sun's declination and the equation of time come from the low-precision solar
 * coordinates, and a crossing time from the hour angle, refined [REFINEMENTS] times.
 * Every time returned here is rounded to the minute.
 */
internal object SolarCalculator {

    /**
     * When the centre of the sun crosses the altitude of [angle] on [date] at [place], or
     * null where it never does that day (polar night and the midnight sun).
     */
    fun crossing(
        date: LocalDate,
        zone: TimeZone,
        place: GeoPoint,
        angle: SunAngle,
        rising: Boolean,
    ): LocalDateTime? = crossing(date, zone, place, angle.altitude, rising)

    /**
     * The crossing of any [altitude], in degrees.
     */
    fun crossing(
        date: LocalDate,
        zone: TimeZone,
        place: GeoPoint,
        altitude: Double,
        rising: Boolean,
    ): LocalDateTime? = crossingSeconds(date, zone, place, altitude, rising)?.let { toTheMinute(it, zone) }

    /**
     * The crossing in epoch seconds, not rounded to the minute.
     */
    internal fun crossingSeconds(
        date: LocalDate,
        zone: TimeZone,
        place: GeoPoint,
        altitude: Double,
        rising: Boolean,
    ): Double? = crossingWhere(date, zone, place, rising) { sun -> altitude }

    /**
     * The afternoon time at which an object's shadow is [factor] times its height longer
     * than its shadow at noon, to the minute, or null where that never happens that day.
     */
    fun shadowCrossing(
        date: LocalDate,
        zone: TimeZone,
        place: GeoPoint,
        factor: Double,
    ): LocalDateTime? = shadowSeconds(date, zone, place, factor)?.let { toTheMinute(it, zone) }

    /**
     * The afternoon shadow time in epoch seconds, not rounded to the minute.
     */
    internal fun shadowSeconds(
        date: LocalDate,
        zone: TimeZone,
        place: GeoPoint,
        factor: Double,
    ): Double? {
        // Only the afternoon side is sought, and the target altitude is recomputed from the sun
        // found on each pass.
        return crossingWhere(date, zone, place, rising = false) { sun ->
            // The sun's zenith distance at noon; at 90 degrees or more it never rises
            // that day and there is no shadow to measure.
            val zenithAtNoon = abs(place.latitude - sun.declination)
            // Because crossingWhere is inline, this returns null from shadowSeconds itself, not
            // just from the lambda.
            if (zenithAtNoon >= 90.0) return null
            // A shadow is height / tan(altitude) long, so this is the altitude whose shadow
            // exceeds the noon one by factor heights. With factor 1 and a noon zenith of 45
            // degrees: atan(1 / 2) ≈ 26.57 degrees, a shadow twice the height.
            deg(atan(1.0 / (factor + tan(rad(zenithAtNoon)))))
        }
    }

    /** The crossing of an altitude that may depend on the sun at each estimate, in epoch
     *  seconds, or null where the sun never reaches it that day. */
    private inline fun crossingWhere(
        date: LocalDate,
        zone: TimeZone,
        place: GeoPoint,
        rising: Boolean,
        altitudeOf: (Sun) -> Double,
    ): Double? {
        val clockNoon = LocalDateTime(date, NOON).toInstant(zone).epochSeconds.toDouble()
        // Clock noon in the zone is only a seed; the transit found lies within half a day of it.
        val noon = solarNoonNear(clockNoon, place, sunAt(clockNoon))

        var estimate = noon
        // Each pass re-evaluates the sun at the latest estimate, since declination and the
        // equation of time drift during the day. A null on any pass ends the search.
        repeat(REFINEMENTS) {
            val sun = sunAt(estimate)
            val half = halfArcSeconds(place, sun, altitudeOf(sun)) ?: return null
            // Anchored on the first noon so the half-day wrap in solarNoonNear keeps this day's
            // transit.
            estimate = solarNoonNear(noon, place, sun) + (if (rising) -half else half)
        }
        return estimate
    }

    /** Solar noon, the instant of the sun's transit, to the minute. */
    fun noon(date: LocalDate, zone: TimeZone, place: GeoPoint): LocalDateTime =
        toTheMinute(noonSeconds(date, zone, place), zone)

    /** Solar noon in epoch seconds, not rounded to the minute. */
    internal fun noonSeconds(date: LocalDate, zone: TimeZone, place: GeoPoint): Double {
        val clockNoon = LocalDateTime(date, NOON).toInstant(zone).epochSeconds.toDouble()
        var noon = solarNoonNear(clockNoon, place, sunAt(clockNoon))
        repeat(REFINEMENTS) { noon = solarNoonNear(noon, place, sunAt(noon)) }
        return noon
    }

    /**
     * The midnight that follows solar noon on [date]: halfway between that noon and the
     * next one.
     */
    fun midnightAfter(date: LocalDate, zone: TimeZone, place: GeoPoint): LocalDateTime {
        val clockNoon = LocalDateTime(date, NOON).toInstant(zone).epochSeconds.toDouble()
        var noon = solarNoonNear(clockNoon, place, sunAt(clockNoon))
        repeat(REFINEMENTS) { noon = solarNoonNear(noon, place, sunAt(noon)) }
        // Seeded a day later and refined on its own, since one solar noon to the next is not
        // exactly 86,400 seconds.
        var nextNoon = solarNoonNear(noon + SECONDS_PER_DAY, place, sunAt(noon + SECONDS_PER_DAY))
        repeat(REFINEMENTS) { nextNoon = solarNoonNear(nextNoon, place, sunAt(nextNoon)) }
        // The midpoint can therefore differ from noon plus twelve hours.
        return toTheMinute((noon + nextNoon) / 2, zone)
    }

    /**
     * The moment as the clock in [zone] shows it, rounded to the nearest minute.
     */
    internal fun toTheMinute(epochSeconds: Double, zone: TimeZone): LocalDateTime {
        // Halves round up: 90 seconds becomes 120, and 89 becomes 60.
        val nearest = (epochSeconds / SECONDS_PER_MINUTE).roundToLong() * SECONDS_PER_MINUTE
        return Instant.fromEpochSeconds(nearest).toLocalDateTime(zone)
    }

    /** The apparent position of the sun at one instant. */
    private data class Sun(val declination: Double, val equationOfTimeMinutes: Double)

    private fun sunAt(epochSeconds: Double): Sun {
        // Julian centuries from J2000.0, which the equations below are written in.
        val julianDay = epochSeconds / SECONDS_PER_DAY + UNIX_EPOCH_JULIAN_DAY
        /**
         * t is 0 at Julian day 2,451,545.0 and 1 a century later.
         */
        val t = (julianDay - J2000) / DAYS_PER_CENTURY

        /**
         * Reduced into [0, 360). The mean anomaly is left unreduced because it only feeds sines.
         */
        val geometricMeanLongitude = normalise(280.46646 + t * (36000.76983 + t * 0.0003032))
        val meanAnomaly = 357.52911 + t * (35999.05029 - 0.0001537 * t)
        val eccentricity = 0.016708634 - t * (0.000042037 + 0.0000001267 * t)

        val equationOfCentre =
            sin(rad(meanAnomaly)) * (1.914602 - t * (0.004817 + 0.000014 * t)) +
                sin(rad(2 * meanAnomaly)) * (0.019993 - 0.000101 * t) +
                sin(rad(3 * meanAnomaly)) * 0.000289
        val trueLongitude = geometricMeanLongitude + equationOfCentre
        val omega = 125.04 - 1934.136 * t
        /**
         * Corrected for nutation and aberration.
         */
        val apparentLongitude = trueLongitude - 0.00569 - 0.00478 * sin(rad(omega))

        /**
         * 23°26'21.448" less a cubic in t given in arcseconds, about 23.4393 degrees at t = 0.
         */
        val meanObliquity =
            23.0 + (26.0 + (21.448 - t * (46.815 + t * (0.00059 - t * 0.001813))) / 60.0) / 60.0
        val obliquity = meanObliquity + 0.00256 * cos(rad(omega))

        val declination = deg(asin(sin(rad(obliquity)) * sin(rad(apparentLongitude))))

        val y = tan(rad(obliquity / 2)).let { it * it }
        val l0 = rad(geometricMeanLongitude)
        val m = rad(meanAnomaly)
        /**
         * The series is in radians. deg turns it into degrees, and four minutes per degree turns
         * that into minutes.
         */
        val equationOfTime = 4 * deg(
            y * sin(2 * l0) -
                2 * eccentricity * sin(m) +
                4 * eccentricity * y * sin(m) * cos(2 * l0) -
                0.5 * y * y * sin(4 * l0) -
                1.25 * eccentricity * eccentricity * sin(2 * m),
        )
        return Sun(declination, equationOfTime)
    }

    private fun solarNoonNear(near: Double, place: GeoPoint, sun: Sun): Double {
        // floor rather than truncation, so negative epoch seconds still map to the UTC midnight at
        // or before them.
        val midnight = kotlin.math.floor(near / SECONDS_PER_DAY) * SECONDS_PER_DAY
        // UTC minutes of transit, east longitude positive. At longitude 15 with a zero equation of
        // time: 720 - 60 = 660, which is 11:00 UTC.
        val minutes = 720 - 4 * place.longitude - sun.equationOfTimeMinutes
        var candidate = midnight + minutes * SECONDS_PER_MINUTE
        // Far longitudes push minutes outside one day, so the candidate is moved by whole days to
        // within half a day of near.
        while (candidate - near > SECONDS_PER_DAY / 2) candidate -= SECONDS_PER_DAY
        while (near - candidate > SECONDS_PER_DAY / 2) candidate += SECONDS_PER_DAY
        return candidate
    }

    /**
     * Half the time the sun spends above [altitude], or null where it never crosses it —
     * the hour angle at which it stands at that angle (Meeus's H0). Rising and setting are
     * one arc, which is why sunrise and sunset are noon minus it and noon plus it.
     */
    private fun halfArcSeconds(place: GeoPoint, sun: Sun, altitude: Double): Double? {
        val latitude = rad(place.latitude)
        val declination = rad(sun.declination)
        // At the equator, with zero declination and altitude -0.833, this is about -0.0145. That
        // gives about 90.83 degrees, roughly 6 h 3 min on each side of noon.
        val cosHourAngle =
            (sin(rad(altitude)) - sin(latitude) * sin(declination)) /
                (cos(latitude) * cos(declination))
        // Above 1 the sun stays below the altitude all day, and below -1 it stays above it. Either
        // way there is no crossing.
        if (abs(cosHourAngle) > 1.0) return null
        // One degree of hour angle is four minutes of time.
        return deg(acos(cosHourAngle)) * 4 * SECONDS_PER_MINUTE
    }

    /**
     * Kotlin's % keeps the dividend's sign, so -30 becomes 330 only after adding 360.
     */
    private fun normalise(degrees: Double): Double = ((degrees % 360) + 360) % 360

    private fun rad(degrees: Double): Double = degrees * PI / 180

    private fun deg(radians: Double): Double = radians * 180 / PI

    private val NOON = LocalTime(12, 0)

    /** How many times each estimate is refined. */
    private const val REFINEMENTS = 4

    private const val SECONDS_PER_MINUTE = 60L
    private const val SECONDS_PER_DAY = 86_400.0

    /**
     * Julian day of the Unix epoch, so epoch seconds map onto Julian days.
     */
    private const val UNIX_EPOCH_JULIAN_DAY = 2_440_587.5
    private const val J2000 = 2_451_545.0
    private const val DAYS_PER_CENTURY = 36_525.0
}
