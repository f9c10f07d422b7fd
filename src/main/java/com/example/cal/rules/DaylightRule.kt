package com.example.cal.rules

import com.example.cal.AbstractRule
import com.example.cal.PositionRule
import com.example.cal.RuleClock
import com.example.cal.RuleOutput
import com.example.cal.extensions.minusDays
import com.example.cal.extensions.plusDays
import com.example.cal.rules.utils.solar.SolarCalculator
import kotlinx.datetime.LocalDate

/**
 * `Daylight(f)` and `Night(f)`: the moment a fraction f of the way from sunrise to sunset, or from
 * sunset to the next sunrise, at the [RuleClock]'s place and in its time zone.
 *
 * The fraction is written as `a/b` or as a decimal, and must lie between 0 and 1.
 * Without a place the rule has no positions.
 */
class DaylightRule(ruleText: String, eventStartDate: LocalDate, private val clock: RuleClock) :
    AbstractRule(ruleText, eventStartDate), PositionRule {

    private val night: Boolean
    private val fraction: Double

    init {
        val match = REGEX.matchEntire(this.ruleText)
            ?: throw IllegalArgumentException("Not a fraction of the day: ${this.ruleText}")
        night = match.groupValues[1] == "Night"
        // Text can match the pattern and still fail here: "3/2" is out of range and "1/0" divides
        // by zero.
        fraction = fractionOf(match.groupValues[2])
            ?: throw IllegalArgumentException("A fraction from 0 to 1: ${this.ruleText}")
    }

    /** The seconds in the clock's zone this rule falls at on [day], or null without a place or a sun crossing. */
    private fun secondsOn(day: LocalDate): Double? {
        val place = clock.place ?: return null
        val zone = clock.timeZone
        // If either crossing is missing, as in polar day or night, the day has no position.
        val rise = SolarCalculator.crossingSeconds(day, zone, place, SUN_EDGE, true) ?: return null
        val set = SolarCalculator.crossingSeconds(day, zone, place, SUN_EDGE, false) ?: return null
        return if (!night) {
            // Sunrise 21600 s (06:00), sunset 64800 s (18:00), f = 0.25: 21600 + 43200 × 0.25 =
            // 32400 s, or 09:00.
            rise + (set - rise) * fraction
        } else {
            // Night(f) runs from this evening's sunset to the next morning's sunrise.
            val nextRise = SolarCalculator.crossingSeconds(day.plusDays(1), zone, place, SUN_EDGE, true)
                ?: return null
            set + (nextRise - set) * fraction
        }
    }

    override fun ruleToNL(): String {
        // init already matched this text. The share is echoed as written, e.g. "1/2".
        val share = REGEX.matchEntire(ruleText)!!.groupValues[2]
        return if (!night) "$share of the way through the daylight"
        else "$share of the way through the night"
    }

    override fun occursOn(date: LocalDate?): Boolean =
        date != null && positionsBetween(date, date).any()

    override fun _occurrencesBetween(windowStartDate: LocalDate?, windowEndDate: LocalDate?): List<LocalDate>? {
        if (windowStartDate == null || windowEndDate == null) return null
        return positionsBetween(windowStartDate, windowEndDate).map { it.date }.distinct()
    }

    override fun _nextOccurrence(previousDate: LocalDate?): LocalDate? {
        // With no previous date, the search begins at eventStartDate.
        val after = previousDate ?: eventStartDate.minusDays(1)
        var from = maxOf(after.plusDays(1), eventStartDate)
        // Searches month-long stretches, about a year ahead, before giving up.
        repeat(SEARCH_STEPS) {
            // Each window spans 31 days (from..from+30) and the next starts 31 days later, leaving
            // no gap or overlap. 13 steps cover 403 days.
            val found = positionsBetween(from, from.plusDays(30)).firstOrNull()
            if (found != null) return found.date
            from = from.plusDays(SEARCH_STEP_DAYS)
        }
        return null
    }

    override fun positionsBetween(start: LocalDate, end: LocalDate): List<RuleOutput> {
        // Without a place, occursOn is false, the next occurrence is null and every window is
        // empty.
        if (clock.place == null) return emptyList()
        val from = maxOf(start, eventStartDate)
        // Positions from the extra early day, or past end, are dropped by the date filter.
        if (from > end) return emptyList()
        // Starts a day early: a night that begins the evening before can fall on [from].
        return generateSequence(from.minusDays(1)) { it.plusDays(1) }
            .takeWhile { it <= end }
            .mapNotNull { day -> secondsOn(day)?.let { SolarCalculator.toTheMinute(it, clock.timeZone) } }
            .filter { it.date in from..end }
            .map { RuleOutput(it.date, it.time) }
            .distinct()
            .sorted()
            .toList()
    }

    companion object {
        /** Sun altitude, in degrees, taken as sunrise and sunset. */
        private const val SUN_EDGE = -0.833

        /** Days advanced per step of the next-occurrence search. */
        private const val SEARCH_STEP_DAYS = 31

        /** Steps of the next-occurrence search before giving up. */
        private const val SEARCH_STEPS = 13

        val REGEX = Regex("^(Daylight|Night)\\(\\s*(\\d+\\s*/\\s*\\d+|\\d*\\.?\\d+)\\s*\\)$")

        /**
         * Unlike REGEX alone, this also rejects fractions outside 0..1 and zero divisors.
         */
        fun matches(input: String): Boolean {
            val match = REGEX.matchEntire(input) ?: return false
            return fractionOf(match.groupValues[2]) != null
        }

        /** "1/2" or "0.5" → that share, or null when it's outside 0..1 or divides by zero. */
        fun fractionOf(text: String): Double? {
            val fraction = if ("/" in text) {
                // REGEX allows exactly one slash between digit runs, so this yields two parseable
                // numbers.
                val (top, bottom) = text.split("/").map { it.trim().toDouble() }
                if (bottom == 0.0) return null
                top / bottom
            } else {
                text.toDouble()
            }
            // Both ends count. 0 is the start of the span and 1 its end.
            return fraction.takeIf { it in 0.0..1.0 }
        }
    }
}
