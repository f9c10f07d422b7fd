package com.example.cal.rules.utils.astronomy

import com.example.cal.rules.utils.moon.AstronomicalTime
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.tan
import kotlin.time.Instant

/**
 * The Moon's position from the principal periodic terms of the lunar series.
 */
object MoonPosition {
    private const val EARTH_RADIUS_KM = 6378.14

    /** The Moon's apparent geocentric ecliptic longitude, in [0°, 360°). */
    fun apparentLongitude(instant: Instant): Double =
        Arguments.at(instant).apparentLongitude()

    /** Moon's elongation from the Sun (λ_moon − λ_sun), in [0°, 360°). */
    fun elongation(instant: Instant): Double =
        (apparentLongitude(instant) - SunPosition.apparentLongitude(instant)).mod(360.0)

    /**
     * The Moon's altitude above the horizon and the altitude at which it
     * rises and sets, in degrees, from its right ascension and declination.
     */
    fun altitudeAndSettingAltitude(
        instant: Instant,
        latitude: Double,
        longitude: Double,
    ): Pair<Double, Double> {
        val arguments = Arguments.at(instant)
        val lambda = radians(arguments.apparentLongitude())
        val beta = radians(arguments.latitude())
        val epsilon = radians(SunPosition.trueObliquity(arguments.t))
        // atan2 keeps the quadrant. A negative result is harmless because the hour angle is only
        // used through its cosine.
        val rightAscension = atan2(
            sin(lambda) * cos(epsilon) - tan(beta) * sin(epsilon),
            cos(lambda),
        )
        val declination = asin(sin(beta) * cos(epsilon) + cos(beta) * sin(epsilon) * sin(lambda))

        // Longitude is added, so it must be measured positive to the east.
        val localSiderealTime = radians(
            SunPosition.apparentSiderealTime(instant) + longitude,
        )
        // The hour angle is not reduced to one turn, which is fine because only cos(hourAngle) is
        // used.
        val hourAngle = localSiderealTime - rightAscension
        val latitudeRadians = radians(latitude)
        val altitude = degrees(
            asin(
                sin(latitudeRadians) * sin(declination) +
                    cos(latitudeRadians) * cos(declination) * cos(hourAngle),
            ),
        )

        // The Moon's horizontal parallax depends on its distance.
        val parallax = degrees(asin(EARTH_RADIUS_KM / arguments.distanceKm()))
        // With a parallax near 0.95°, this gives 0.7275 × 0.95 − 0.5667 ≈ +0.125°, so the event
        // altitude rises and falls with the Moon's distance.
        return altitude to (0.7275 * parallax - 0.5667)
    }

    /** The fundamental arguments at T, in degrees. */
    private class Arguments(val t: Double) {
        val meanLongitude = 218.3164477 + 481267.88123421 * t -
            0.0015786 * t.pow(2) + t.pow(3) / 538841 - t.pow(4) / 65194000
        val elongation = 297.8501921 + 445267.1114034 * t -
            0.0018819 * t.pow(2) + t.pow(3) / 545868 - t.pow(4) / 113065000
        val sunAnomaly = 357.5291092 + 35999.0502909 * t -
            0.0001536 * t.pow(2) + t.pow(3) / 24490000
        val moonAnomaly = 134.9633964 + 477198.8675055 * t +
            0.0087414 * t.pow(2) + t.pow(3) / 69699 - t.pow(4) / 14712000
        val latitudeArgument = 93.272095 + 483202.0175233 * t -
            0.0036539 * t.pow(2) - t.pow(3) / 3526000 + t.pow(4) / 863310000
        // Arguments of the additive terms.
        val a1 = 119.75 + 131.849 * t
        val a2 = 53.09 + 479264.29 * t
        val a3 = 313.45 + 481266.484 * t
        // Eccentricity factor for the terms that depend on the Sun's anomaly.
        val eccentricity = 1 - 0.002516 * t - 0.0000074 * t.pow(2)

        /** The term's combination of D, M, M' and F, in radians. */
        private fun argument(term: DoubleArray): Double =
            radians(
                term[0] * elongation + term[1] * sunAnomaly +
                    term[2] * moonAnomaly + term[3] * latitudeArgument,
            )

        /** E raised to |M|'s multiple in the term. */
        private fun factor(term: DoubleArray): Double = eccentricity.pow(abs(term[1]))

        /** Geocentric apparent ecliptic longitude λ, in [0°, 360°). */
        fun apparentLongitude(): Double {
            var sum = 0.0
            // Each term holds the multiples of D, M, M' and F in slots 0 to 3, the longitude
            // coefficient in slot 4 and the distance coefficient in slot 5.
            MoonTerms.LONGITUDE_DISTANCE.forEach { sum += it[4] * factor(it) * sin(argument(it)) }
            sum += 3958 * sin(radians(a1)) +
                1962 * sin(radians(meanLongitude - latitudeArgument)) +
                318 * sin(radians(a2))
            // The sum is in millionths of a degree, and nutation comes in arcseconds, hence the
            // /3600.
            return (meanLongitude + sum / 1_000_000 + Nutation.inLongitude(t) / 3600).mod(360.0)
        }

        /** Geocentric latitude β, in degrees. */
        fun latitude(): Double {
            var sum = 0.0
            MoonTerms.LATITUDE.forEach { sum += it[4] * factor(it) * sin(argument(it)) }
            sum += -2235 * sin(radians(meanLongitude)) +
                382 * sin(radians(a3)) +
                175 * sin(radians(a1 - latitudeArgument)) +
                175 * sin(radians(a1 + latitudeArgument)) +
                127 * sin(radians(meanLongitude - moonAnomaly)) -
                115 * sin(radians(meanLongitude + moonAnomaly))
            // Like the longitude sum, this is in millionths of a degree.
            return sum / 1_000_000
        }

        /** Earth–Moon distance, in kilometres. */
        fun distanceKm(): Double {
            var sum = 0.0
            MoonTerms.LONGITUDE_DISTANCE.forEach { sum += it[5] * factor(it) * cos(argument(it)) }
            // The distance terms are in thousandths of a kilometre, added to the mean distance in
            // kilometres.
            return 385000.56 + sum / 1000
        }

        companion object {
            /** The arguments at [instant], T being Julian centuries of TT since JD 2451545.0. */
            fun at(instant: Instant): Arguments {
                // An instant whose Julian Day in TT is 2451545.0 gives T = 0. One Julian century
                // is 36525 days.
                val t = (
                    AstronomicalTime.ttFromUt(AstronomicalTime.julianDay(instant)) -
                        AstronomicalTime.J2000
                    ) / 36525.0
                return Arguments(t)
            }
        }
    }

    private fun radians(degrees: Double): Double = degrees * PI / 180.0

    private fun degrees(radians: Double): Double = radians * 180.0 / PI
}
