/*
 * Finds the true instants of new moon, the quarters and full moon, and the lunation numbers around
 * them. instant starts from the mean phase and refines it against MoonPosition's elongation.
 * lunationNear inverts a mean estimate and keeps whichever neighbour's true instant is closest,
 * and latestAtOrBefore combines the two. Conversions between UT, TT and Julian days go through
 * AstronomicalTime.
 */
package com.example.cal.rules.utils.moon

import com.example.cal.rules.utils.astronomy.MoonPosition
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.time.Instant

/**
 * The instants of the principal phases, lunations numbered as Meeus does: lunation 0 holds
 * the new moon of 2000-01-06. Every instant here is UT.
 */
object MoonPhaseInstants {

    /** JDE of the mean new moon of lunation 0. */
    private const val MEAN_NEW_MOON_JDE = 2451550.09766

    /** The mean synodic month, in days. */
    private const val SYNODIC_MONTH = 29.530588861

    /** The moon's mean motion away from the sun, in degrees per day. */
    private const val DEGREES_PER_DAY = 12.190749

    /**
     * The cap on refinement steps in instant.
     */
    private const val MAX_STEPS = 20

    /** Remaining gap, in degrees, at which the iteration stops. */
    private const val CONVERGED_DEGREES = 1e-7

    /** The number of the lunation whose [phase] instant is nearest [instant]. */
    fun lunationNear(instant: Instant, phase: PrincipalPhase): Int {
        // The mean-phase formula is in TT, so the UT instant is shifted to TT before it is
        // inverted.
        val jde = AstronomicalTime.ttFromUt(AstronomicalTime.julianDay(instant))
        // Subtracting ordinal / 4 maps a phase instant to the lunation it belongs to: a full moon
        // halfway through lunation 297 gives 297.5 - 0.5 = 297.
        val mean = ((jde - MEAN_NEW_MOON_JDE) / SYNODIC_MONTH - phase.ordinal / 4.0).roundToInt()
        // A true phase strays up to about 14 hours from the mean one, so near the midpoint between
        // two phases the nearest may be a neighbour of the mean estimate.
        return (mean - 1..mean + 1).minBy { (instant(it, phase) - instant).absoluteValue }
    }

    /**
     * The true instant of [phase] in [lunation]: seeded at the mean phase, then stepped by the
     * gap in elongation over the mean rate until the gap is below [CONVERGED_DEGREES].
     */
    fun instant(lunation: Int, phase: PrincipalPhase): Instant {
        // The target elongation: 0, 90, 180 or 270 degrees.
        val target = phase.ordinal * 90.0
        var day = AstronomicalTime.utFromTt(
            MEAN_NEW_MOON_JDE + SYNODIC_MONTH * (lunation + phase.ordinal / 4.0),
        )
        repeat(MAX_STEPS) {
            // The gap is wrapped into [−180, 180) so the step goes the short way round.
            val gap = (target - MoonPosition.elongation(day.toInstant()) + 180.0).mod(360.0) - 180.0
            // A gap of 6 degrees moves the estimate by 6 / 12.190749, about 0.49 days.
            day += gap / DEGREES_PER_DAY
            if (abs(gap) < CONVERGED_DEGREES) return day.toInstant()
        }
        // An estimate that never converged is returned as it stands after MAX_STEPS steps.
        return day.toInstant()
    }

    /** The latest [phase] instant at or before [instant]. */
    fun latestAtOrBefore(instant: Instant, phase: PrincipalPhase): Instant {
        val near = lunationNear(instant, phase)
        val nearest = instant(near, phase)
        // The nearest instant may lie after the given one, and then the previous lunation's
        // instant is the latest before it.
        return if (nearest <= instant) nearest else instant(near - 1, phase)
    }

    private fun Double.toInstant(): Instant = AstronomicalTime.instantOf(this)
}
