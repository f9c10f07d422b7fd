package com.example.cal.rules.utils.moon

import com.example.cal.calendars.DayReckoning
import com.example.cal.calendars.ZoneReckoning
import com.example.cal.extensions.plusDays
import com.example.cal.rules.utils.moon.MoonCycleHalf.BOTH
import com.example.cal.rules.utils.moon.MoonCycleHalf.FIRST_HALF
import com.example.cal.rules.utils.moon.MoonCycleHalf.SECOND_HALF
import com.example.cal.rules.utils.moon.MoonDirection.WANING
import com.example.cal.rules.utils.moon.MoonDirection.WAXING
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlin.time.Instant

/**
 * Decides whether a moon target falls on a given date, splitting the day at the new and
 * full moons inside it because the moon is in motion during it.
 */
object MoonCalculator {

    /** @param date the calendar date in [zone]. */
    fun matches(
        date: LocalDate,
        target: MoonTarget,
        half: MoonCycleHalf = BOTH,
        zone: TimeZone = TimeZone.currentSystemDefault(),
    ): Boolean = matches(date, target, half, ZoneReckoning(zone))

    fun matches(
        date: LocalDate,
        target: MoonTarget,
        half: MoonCycleHalf,
        reckoning: DayReckoning,
    ): Boolean = when (target) {
        is MoonTarget.Phase -> matchesNamedPhase(date, target.phase, reckoning)
        is MoonTarget.Illumination -> when (target.percent) {
            // Exact 0 and 100 match the day of the new or full moon, because a percentage
            // comparison at the extremes would need the computed value to hit the bound exactly.
            0 -> isPhaseDay(date, PrincipalPhase.NEW, reckoning)
            100 -> isPhaseDay(date, PrincipalPhase.FULL, reckoning)
            else -> touches(
                date, target.percent.toDouble(), target.percent.toDouble(), half, reckoning,
            )
        }
        is MoonTarget.IlluminationRange -> touches(
            date, target.startPercent, target.endPercent, half, reckoning,
        )
    }

    /**
     * The four principal phases match the day holding their exact instant; any other
     * phase matches when its lit percentage is reached in the half of the cycle its
     * direction names.
     */
    private fun matchesNamedPhase(
        date: LocalDate,
        phase: MoonPhase,
        reckoning: DayReckoning,
    ): Boolean {
        // The four principal phases ignore the caller's half.
        principalPhaseOf(phase)?.let { principal -> return isPhaseDay(date, principal, reckoning) }
        // Other phases take their half from their own direction, not from the caller.
        val half = if (phase.direction == WAXING) FIRST_HALF else SECOND_HALF
        return touches(date, phase.targetPercent, phase.targetPercent, half, reckoning)
    }

    private fun principalPhaseOf(phase: MoonPhase): PrincipalPhase? = when (phase) {
        MoonPhase.NEW -> PrincipalPhase.NEW
        MoonPhase.FIRST_QUARTER -> PrincipalPhase.FIRST_QUARTER
        MoonPhase.FULL -> PrincipalPhase.FULL
        MoonPhase.LAST_QUARTER -> PrincipalPhase.LAST_QUARTER
        else -> null
    }

    private fun isPhaseDay(
        date: LocalDate,
        phase: PrincipalPhase,
        reckoning: DayReckoning,
    ): Boolean {
        // Checks the lunation nearest the day's start and the ones either side of it.
        val around = MoonPhaseInstants.lunationNear(reckoning.startOf(date), phase)
        // The neighbouring lunations cover a nearest phase instant that falls on another date in
        // this reckoning.
        return (around - 1..around + 1).any {
            reckoning.dateOf(MoonPhaseInstants.instant(it, phase)) == date
        }
    }

    /**
     * Whether the lit percentage reaches the target range during [date] while the moon
     * is in [half] of its cycle.
     */
    private fun touches(
        date: LocalDate,
        low: Double,
        high: Double,
        half: MoonCycleHalf,
        reckoning: DayReckoning,
    ): Boolean = dayPieces(date, reckoning).any { piece ->
        piece.isIn(half) && piece.lowest() <= high && piece.highest() >= low
    }

    /** A stretch of the day over which the moon moves monotonically. */
    private class Piece(val start: Instant, val end: Instant, val direction: MoonDirection) {
        /**
         * Only the ends are sampled, which is enough because a piece is monotonic, so its extremes
         * sit at its ends.
         */
        private val startLit = MoonIllumination.percentLit(start)
        private val endLit = MoonIllumination.percentLit(end)

        fun lowest(): Double = minOf(startLit, endLit)
        fun highest(): Double = maxOf(startLit, endLit)

        fun isIn(half: MoonCycleHalf): Boolean = when (half) {
            BOTH -> true
            FIRST_HALF -> direction == WAXING
            SECOND_HALF -> direction == WANING
        }
    }

    /** The day split at the new and full moons inside it, so no piece is non-monotonic. */
    private fun dayPieces(date: LocalDate, reckoning: DayReckoning): List<Piece> {
        val dayStart = reckoning.startOf(date)
        val dayEnd = reckoning.startOf(date.plusDays(1))
        val turnings = turningPointsBetween(dayStart, dayEnd)
        // With n turning points inside the day this yields n + 1 pieces.
        val bounds = listOf(dayStart) + turnings + dayEnd
        // The direction flips after every piece that ends at a new or full moon.
        var direction = directionAt(dayStart)
        return bounds.zipWithNext { start, end ->
            Piece(start, end, direction).also { if (end in turnings) direction = direction.reversed() }
        }
    }

    /**
     * Three lunations of each phase around the start cover the whole day.
     */
    private fun turningPointsBetween(start: Instant, end: Instant): List<Instant> {
        val candidates = listOf(PrincipalPhase.NEW, PrincipalPhase.FULL).flatMap { phase ->
            val around = MoonPhaseInstants.lunationNear(start, phase)
            (around - 1..around + 1).map { MoonPhaseInstants.instant(it, phase) }
        }
        // Strict bounds keep a turning exactly at the day's start or end from making an empty
        // piece; directionAt already counts one at the start.
        return candidates.filter { it > start && it < end }.sorted()
    }

    private fun directionAt(instant: Instant): MoonDirection {
        val lastNew = MoonPhaseInstants.latestAtOrBefore(instant, PrincipalPhase.NEW)
        val lastFull = MoonPhaseInstants.latestAtOrBefore(instant, PrincipalPhase.FULL)
        // Whichever phase came last sets the direction, so the instant of a new moon itself counts
        // as waxing.
        return if (lastNew > lastFull) WAXING else WANING
    }

    private fun MoonDirection.reversed() = if (this == WAXING) WANING else WAXING

}
