package com.example.cal.rules

import com.example.cal.AbstractRule
import com.example.cal.GeoPoint
import com.example.cal.PositionRule
import com.example.cal.RuleClock
import com.example.cal.RuleOutput
import com.example.cal.extensions.minusDays
import com.example.cal.extensions.plusDays
import com.example.cal.rules.utils.splitTopLevel
import com.example.cal.rules.utils.solar.SolarCalculator
import com.example.cal.rules.utils.solar.SunAngle
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlin.math.floor

/**
 * A rule read out of the sun's position.
 *
 * `Sunrise` / `Sunset` are the horizon crossings. An optional token names how far below the
 * horizon the crossing is taken: none for the geometric horizon, or `CIVIL`, `NAUTICAL` or
 * `ASTRONOMICAL`. `Sun(...)` names the other positions: solar noon or midnight, the sun crossing
 * a given altitude while rising or setting, or a shadow reaching a given length.
 *
 * Positions are computed for the clock's place and time zone.
 */
class SunRule(
    ruleText: String,
    eventStartDate: LocalDate,
    private val clock: RuleClock,
) : AbstractRule(ruleText, eventStartDate), PositionRule {
    /**
     * Parsed once at construction, so bad rule text fails here rather than on first use.
     */
    private val moment: Moment = parse(this.ruleText)

    /** What gets called — a horizon crossing, or a moment somewhere up the sky. */
    private sealed interface Moment {
        /** Sunrise, sunset, dawn and dusk: the sun crossing a marked depth below the horizon. */
        data class Crossing(
            val angle: SunAngle,
            val rising: Boolean,
        ) : Moment

        /** The sun crossing any altitude at all, e.g. `Sun(-2, SETTING)`. */
        data class Altitude(
            val degrees: Double,
            val rising: Boolean,
        ) : Moment

        /** A shadow gone long: `Sun(SHADOW(2))`. */
        data class Shadow(
            val factor: Double,
        ) : Moment

        data object Noon : Moment

        data object Midnight : Moment
    }

    private fun momentOn(
        day: LocalDate,
        place: GeoPoint,
    ): LocalDateTime? =
        when (val current = moment) {
            is Moment.Crossing -> SolarCalculator.crossing(day, clock.timeZone, place, current.angle, current.rising)
            is Moment.Altitude -> SolarCalculator.crossing(day, clock.timeZone, place, current.degrees, current.rising)
            is Moment.Shadow -> SolarCalculator.shadowCrossing(day, clock.timeZone, place, current.factor)
            Moment.Noon -> SolarCalculator.noon(day, clock.timeZone, place)
            // The result's date may be later than `day`; positionsBetween relies on that being
            // stamped correctly.
            Moment.Midnight -> SolarCalculator.midnightAfter(day, clock.timeZone, place)
        }

    /**
     * Every position the sky names between two dates, at the clock's place; empty when the clock
     * has no place. Days around the window are computed too, and each position is stamped with
     * the date it actually falls on, so an overnight position lands on its own date.
     */
    override fun positionsBetween(
        start: LocalDate,
        end: LocalDate,
    ): List<RuleOutput> {
        // Without a place nothing can be computed, so there are no positions at all.
        val place = clock.place ?: return emptyList()
        // Dates before eventStartDate are never returned.
        val from = maxOf(start, eventStartDate)
        if (from > end) return emptyList()
        // The window is widened by a day on each side because a day's position can fall on a
        // neighbouring date. The filter then keeps only dates in from..end. Distinct drops a
        // position that two days both yield.
        return generateSequence(from.minusDays(1)) { it.plusDays(1) }
            .takeWhile { it <= end.plusDays(1) }
            .mapNotNull { day -> momentOn(day, place) }
            .filter { it.date in from..end }
            .map { RuleOutput(it.date, it.time) }
            .distinct()
            .sorted()
            .toList()
    }

    /**
     * A null date never occurs.
     */
    override fun occursOn(date: LocalDate?): Boolean = date != null && positionsBetween(date, date).isNotEmpty()

    override fun _occurrencesBetween(
        windowStartDate: LocalDate?,
        windowEndDate: LocalDate?,
    ): List<LocalDate>? =
        if (windowStartDate != null && windowEndDate != null) {
            // Several positions on one date count as a single occurrence.
            positionsBetween(windowStartDate, windowEndDate).map { it.date }.distinct()
        } else {
            null
        }

    /** The next date this is named: walk month-sized windows until the sky names one, or give up. */
    override fun _nextOccurrence(previousDate: LocalDate?): LocalDate? {
        // With no previous date this starts at eventStartDate. The maxOf never lets the search
        // begin earlier than that.
        var from = maxOf(previousDate?.plusDays(1) ?: eventStartDate.minusDays(1).plusDays(1), eventStartDate)
        // Each window is 31 days inclusive and the step is also 31, so windows neither overlap nor
        // leave gaps. Thirteen of them cover 403 days, e.g. Jan 1 to Jan 31, then Feb 1 to Mar 3.
        repeat(SEARCH_MONTHS) {
            positionsBetween(from, from.plusDays(30)).firstOrNull()?.let { return it.date }
            from = from.plusDays(SEARCH_STEP_DAYS)
        }
        return null
    }

    override fun ruleToNL(): String =
        when (val current = moment) {
            is Moment.Crossing ->
                "at " +
                    when (current.angle) {
                        SunAngle.HORIZON -> if (current.rising) "sunrise" else "sunset"
                        // Civil twilight reads as plain dawn or dusk. Deeper angles are prefixed
                        // with their readable name.
                        SunAngle.CIVIL -> if (current.rising) "dawn" else "dusk"
                        else -> "${current.angle.readable} ${if (current.rising) "dawn" else "dusk"}"
                    }
            is Moment.Altitude -> {
                // The sign is dropped in favour of a direction: -2 reads "2° below the horizon".
                val where =
                    if (current.degrees < 0) {
                        "${degrees(-current.degrees)} below the horizon"
                    } else {
                        "${degrees(current.degrees)} above the horizon"
                    }
                "when the sun is $where, ${if (current.rising) "rising" else "setting"}"
            }
            is Moment.Shadow -> "when a shadow is ${degrees(current.factor).removeSuffix("°")}" +
                " times its object's length plus its noon shadow"
            Moment.Noon -> "at solar noon"
            Moment.Midnight -> "at solar midnight"
        }

    private fun degrees(value: Double): String {
        // Whole values print without a fraction: 2.0 gives "2°" and 2.5 gives "2.5°".
        val text = if (value == floor(value)) value.toLong().toString() else value.toString()
        return "$text°"
    }

    /**
     * Takes PositionRule's answer over the one inherited through AbstractRule.
     */
    override val namesOccurrences: Boolean
        get() = super<PositionRule>.namesOccurrences

    companion object {
        /** Groups: 1 = Sunrise|Sunset, 2 = the twilight token (empty for the horizon). */
        val REGEX: Regex =
            Regex("^(Sunrise|Sunset)(?:\\(\\s*(CIVIL|NAUTICAL|ASTRONOMICAL)\\s*\\))?$")

        /**
         * `Sun(...)` — the sky positions that are not horizon crossings:
         *   Sun(NOON) / Sun(MIDNIGHT)            Sun(-2, SETTING)        Sun(SHADOW(2))
         */
        val POSITION_REGEX: Regex =
            Regex(
                "^Sun\\(\\s*" +
                    "(?:(NOON|MIDNIGHT)|" +
                    "(-?\\d{1,2}(?:\\.\\d+)?)\\s*,\\s*(RISING|SETTING)|" +
                    "SHADOW\\(\\s*(\\d{1,2}(?:\\.\\d+)?)\\s*\\))" +
                    "\\s*\\)$",
            )

        private const val SUNRISE = "Sunrise"

        /** Sky words, named bare or called. */
        private val SKY_WORD =
            Regex(
                "(?<![A-Za-z])(?<![A-Za-z@]\\()" +
                    "(Sunrise|Sunset|Dawn|Dusk|Moonrise|Moonset|(?:Sun|Prayer|Daylight|Night)(?=\\())" +
                    "(?![A-Za-z])",
            )

        /** Walk in steps of about a month, for thirteen windows. */
        private const val SEARCH_STEP_DAYS = 31
        private const val SEARCH_MONTHS = 13

        /**
         * True for a horizon crossing, or for a `Sun(...)` position that also parses, i.e. whose
         * values are in range.
         */
        fun matches(input: String): Boolean {
            if (REGEX.matches(input)) return true
            // Running parse here applies the range checks the regex cannot. For example, `Sun(99,
            // RISING)` matches the pattern but fails as an altitude.
            return runCatching { parse(input) }.isSuccess && POSITION_REGEX.matches(input)
        }

        /**
         * The horizon pattern is tried first. Text matching neither pattern, or a value out of
         * range, throws IllegalArgumentException.
         */
        private fun parse(text: String): Moment =
            REGEX.matchEntire(text)?.let { m ->
                val angle = m.groupValues[2].takeIf { it.isNotEmpty() }?.let(SunAngle::fromToken) ?: SunAngle.HORIZON
                Moment.Crossing(angle, rising = m.groupValues[1] == SUNRISE)
            } ?: POSITION_REGEX.matchEntire(text)?.let { m ->
                val (named, altitude, direction, length) = m.destructured
                // The alternation guarantees exactly one branch matched. Named is checked first
                // and length next, so altitude is non-empty when the else branch is reached.
                when {
                    named == "NOON" -> Moment.Noon
                    named == "MIDNIGHT" -> Moment.Midnight
                    length.isNotEmpty() -> length.toDouble().let {
                        // Zero is rejected as well as negatives.
                        require(it > 0) { "A shadow is longer than nothing: $text" }
                        Moment.Shadow(it)
                    }
                    else ->
                        altitude.toDouble().let {
                            require(it in -90.0..90.0) { "An altitude is -90 to 90 degrees: $text" }
                            Moment.Altitude(it, rising = direction == "RISING")
                        }
                }
            } ?: throw IllegalArgumentException("Not a sun rule: $text")

        /** Whether any top-level part of the rule names a sky word. */
        fun appearsIn(dslRule: String): Boolean =
            splitTopLevel(dslRule).any { SKY_WORD.containsMatchIn(it) }
    }
}
