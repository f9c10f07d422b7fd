/*
 * Estimates the lit percentage of the moon's disc at an instant. The instant becomes a Julian date
 * in Terrestrial Time, three mean angles are evaluated as polynomials in that time, and a
 * corrected phase angle gives the lit fraction.
 */
package com.example.cal.rules.utils.moon

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.time.Instant

/** Percentage of the moon's disc that is lit, from the elongation of Earth–Sun–Moon. */
object MoonIllumination {

    fun percentLit(instant: Instant): Double {
        // Julian centuries of Terrestrial Time since J2000; ΔT is added because the polynomials
        // run on TT.
        val t = (AstronomicalTime.ttFromUt(AstronomicalTime.julianDay(instant)) - AstronomicalTime.J2000) / 36525.0

        val elongationDeg = 297.8501921 + 445267.1114034 * t - 0.0018819 * t.pow(2) +
            t.pow(3) / 545868 - t.pow(4) / 113065000
        val sunMeanAnomalyDeg = 357.5291092 + 35999.0502909 * t - 0.0001536 * t.pow(2) + t.pow(3) / 24490000
        val moonMeanAnomalyDeg = 134.9633964 + 477198.8675055 * t + 0.0087414 * t.pow(2) +
            t.pow(3) / 69699 - t.pow(4) / 14712000

        val d = rad(elongationDeg)
        val m = rad(sunMeanAnomalyDeg)
        val mPrime = rad(moonMeanAnomalyDeg)

        // Phase angle from the mean elongation plus the main periodic terms
        val phaseAngleDeg = 180 - (elongationDeg % 360) -
            6.289 * sin(mPrime) +
            2.100 * sin(m) -
            1.274 * sin(2 * d - mPrime) -
            0.658 * sin(2 * d) -
            0.214 * sin(2 * mPrime) -
            0.110 * sin(d)

        // A phase angle of 0° gives 100 (full), 180° gives 0 (new), and 90° gives 50.
        val illuminatedFraction = (1 + cos(rad(phaseAngleDeg))) / 2
        return illuminatedFraction * 100
    }

    private fun rad(degrees: Double): Double = degrees * PI / 180.0
}
