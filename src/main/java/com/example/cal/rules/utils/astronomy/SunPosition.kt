package com.example.cal.rules.utils.astronomy

import com.example.cal.rules.utils.moon.AstronomicalTime
import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.tan
import kotlin.time.Instant

/**
 * Apparent geocentric coordinates of the sun: VSOP87 terms plus nutation in
 * longitude, FK5 correction, and annual aberration, with the true obliquity.
 * The sun sits opposite the Earth's heliocentric position, so the heliocentric
 * latitude is negated and 180° is added to the longitude.
 */
object SunPosition {

    private const val ARCSECONDS_PER_DEGREE = 3600.0

    /** FK5 correction to the apparent longitude, arcseconds. */
    private const val FK5_CORRECTION = -0.09033

    /** Aberration constant kappa, arcseconds in longitude at unit distance. */
    private const val ABERRATION = 20.4898

    /** Geocentric apparent ecliptic longitude of the sun, degrees in [0, 360). */
    fun apparentLongitude(instant: Instant): Double {
        // VSOP87 runs on dynamical time, so UT is converted to TT first. Tau counts Julian
        // millennia from J2000.0 (JD 2451545.0).
        val jde = AstronomicalTime.ttFromUt(AstronomicalTime.julianDay(instant))
        val tau = (jde - AstronomicalTime.J2000) / 365250.0  // millennia since J2000
        // Nutation and obliquity take Julian centuries.
        val centuries = tau * 10
        // Longitude comes back in radians and distance in AU. Aberration scales as 1/R: at R = 1
        // it shifts the longitude by -20.4898".
        val earthLongitude = series(Vsop87Earth.LONGITUDE, tau)
        val earthRadius = series(Vsop87Earth.DISTANCE, tau)
        // The sun sits opposite the Earth, hence the +180°.
        val theta = degrees(earthLongitude) + 180.0 +
            (FK5_CORRECTION + Nutation.inLongitude(centuries) - ABERRATION / earthRadius) /
            ARCSECONDS_PER_DEGREE
        // Kotlin's mod takes the divisor's sign, so a negative theta still lands in [0, 360).
        return theta.mod(360.0)
    }

    /** Geocentric apparent equatorial coordinates, radians. */
    fun apparentEquatorial(instant: Instant): Equatorial {
        val jde = AstronomicalTime.ttFromUt(AstronomicalTime.julianDay(instant))
        val tau = (jde - AstronomicalTime.J2000) / 365250.0
        val centuries = tau * 10
        val longitude = radians(apparentLongitude(instant))
        val latitude = -series(Vsop87Earth.LATITUDE, tau)  // antipode negates it
        val obliquity = radians(trueObliquity(centuries))
        // Right ascension comes out of atan2 in (-π, π].
        val ra = atan2(
            sin(longitude) * cos(obliquity) - tan(latitude) * sin(obliquity),
            cos(longitude),
        )
        val dec = asin(sin(latitude) * cos(obliquity) + cos(latitude) * sin(obliquity) * sin(longitude))
        return Equatorial(ra, dec)
    }

    /** Greenwich apparent sidereal time, degrees in [0, 360). */
    fun apparentSiderealTime(instant: Instant): Double {
        // Mean sidereal time runs on UT, while the equation of equinoxes below uses TT centuries.
        val jd = AstronomicalTime.julianDay(instant)
        val t = (jd - AstronomicalTime.J2000) / 36525.0
        val meanSidereal = 280.46061837 + 360.98564736629 * (jd - AstronomicalTime.J2000) +
            0.000387933 * t * t - t * t * t / 38710000.0
        val tt = (AstronomicalTime.ttFromUt(jd) - AstronomicalTime.J2000) / 36525.0
        // Equation of equinoxes: nutation in longitude times the cosine of the true obliquity,
        // arcseconds turned into degrees.
        val equationOfEquinoxes = Nutation.inLongitude(tt) / ARCSECONDS_PER_DEGREE *
            cos(radians(trueObliquity(tt)))
        return (meanSidereal + equationOfEquinoxes).mod(360.0)
    }

    /** True obliquity of the ecliptic, degrees. */
    fun trueObliquity(centuries: Double): Double {
        // The polynomial terms are in arcseconds, so they are divided down to degrees.
        val mean = 23.4392911 - (46.815 * centuries + 0.00059 * centuries * centuries -
            0.001813 * centuries * centuries * centuries) / ARCSECONDS_PER_DEGREE
        val omega = radians(125.04452 - 1934.136261 * centuries)
        val l = radians(280.4665 + 36000.7698 * centuries)   // sun's mean longitude
        val lp = radians(218.3165 + 481267.8813 * centuries) // moon's mean longitude
        // Nutation in obliquity, in arcseconds, from a short four-term series.
        val delta = 9.20 * cos(omega) + 0.57 * cos(2 * l) + 0.10 * cos(2 * lp) - 0.09 * cos(2 * omega)
        return mean + delta / ARCSECONDS_PER_DEGREE
    }

    /** Heliocentric sum of VSOP87 terms: Σ_k τ^k Σ_i A cos(B + C τ). */
    private fun series(powers: List<DoubleArray>, tau: Double): Double {
        var sum = 0.0
        var tauPower = 1.0
        // Entry k holds flattened (A, B, C) triples and is weighted by tau^k. Its size must be a
        // multiple of 3, or terms[i + 2] is out of range.
        for (terms in powers) {
            var column = 0.0
            var i = 0
            while (i < terms.size) {
                column += terms[i] * cos(terms[i + 1] + terms[i + 2] * tau)
                i += 3
            }
            sum += column * tauPower
            tauPower *= tau
        }
        return sum
    }

    /** Geocentric apparent equatorial coordinates, radians. */
    class Equatorial(val rightAscension: Double, val declination: Double)

    private fun radians(degrees: Double): Double = degrees * PI / 180.0

    private fun degrees(radians: Double): Double = radians * 180.0 / PI
}
