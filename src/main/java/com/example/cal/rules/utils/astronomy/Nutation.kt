package com.example.cal.rules.utils.astronomy

import kotlin.math.PI
import kotlin.math.sin

/** Nutation in longitude from its leading terms. */
object Nutation {
    /** Nutation in longitude, in arcseconds, at [centuries] Julian centuries from J2000. */
    fun inLongitude(centuries: Double): Double {
        // This is the longitude of the Moon's ascending node in degrees. It decreases over time,
        // so the node moves backwards.
        val node = radians(125.04452 - 1934.136261 * centuries)
        val sunMeanLongitude = radians(280.4665 + 36000.7698 * centuries)
        val moonMeanLongitude = radians(218.3165 + 481267.8813 * centuries)
        // The result is in arcseconds, and the node term dominates at up to ±17.20″.
        return (-17.20) * sin(node) -
            1.32 * sin(2 * sunMeanLongitude) -
            0.23 * sin(2 * moonMeanLongitude) +
            0.21 * sin(2 * node)
    }

    private fun radians(degrees: Double): Double = degrees * PI / 180.0
}
