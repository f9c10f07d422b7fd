/*
 * Parses a Tithi rule into a tithi number from 1 to 15, a moon half and a moment of the day, then
 * checks calendar dates by working out the tithi at that moment at the given place. Every date
 * query goes through named, which compares that computed tithi with the parsed number. With no
 * place, no date ever matches.
 */
package com.example.cal.rules

import com.example.cal.AbstractRule
import com.example.cal.GeoPoint
import com.example.cal.extensions.minusDays
import com.example.cal.extensions.plusDays
import com.example.cal.rules.utils.astronomy.MoonPosition
import com.example.cal.rules.utils.moon.MoonCycleHalf
import com.example.cal.rules.utils.ordinal
import kotlin.math.floor
import kotlin.time.Instant
import kotlinx.datetime.LocalDate

/**
 * ```
 * 'Tithi(n)' | 'Tithi(n, half)' | 'Tithi(n, time)' | 'Tithi(n, half, time)'
 * ```
 */
class TithiRule(
    ruleText: String?,
    eventStartDate: LocalDate,
    private val place: GeoPoint?,
) : AbstractRule(ruleText!!, eventStartDate) {

    private val number: Int
    private val half: MoonCycleHalf
    private val time: DayMoment

    init {
        val match = REGEX.matchEntire(this.ruleText)
            ?: throw IllegalArgumentException("Invalid Tithi: ${this.ruleText}")

        // groupValues[1] holds the number and up to two tokens, e.g. "Tithi(5, WAXING)" splits
        // into ["5", "WAXING"].
        val args = match.groupValues[1].split(",").map { it.trim() }
        number = args.first().toInt()
        // The regex lets through one or two digits, so 0 and 16 to 99 are rejected here.
        require(number in 1..15) { "A tithi is 1 to 15 in each half: ${this.ruleText}" }

        val rest = args.drop(1)
        val halves = rest.filter { it in HALVES }
        val times = rest.mapNotNull { DayMoment.fromToken(it) }
        // Each extra token must be a known half or a time of day, and each kind may appear at most
        // once.
        require(halves.size + times.size == rest.size && halves.size <= 1 && times.size <= 1) {
            "Tithi takes a number, then a half (WAXING, WANING) and a time of day, " +
                    "each at most once: ${this.ruleText}"
        }

        // With no half given, the number may match in either half.
        half = halves.firstOrNull()?.let { MoonCycleHalf.parse(it) } ?: MoonCycleHalf.BOTH
        time = times.firstOrNull() ?: DayMoment.SUNRISE
    }

    /**
     * The elongation is cut into steps 12 wide, e.g. 130 gives floor(10.83) + 1 = 11. An
     * elongation in [0, 360) gives a tithi from 1 to 30.
     */
    private fun tithiAt(instant: Instant): Int =
        floor(MoonPosition.elongation(instant) / 12.0).toInt() + 1

    /**
     * Whether [date] has the named tithi at [time] at [place]; never without a place.
     */
    private fun named(date: LocalDate): Boolean {
        val at = place ?: return false
        // If the moment has no instant on that date at that place, the date does not match.
        val instant = time.on(date, at) ?: return false
        val tithi = tithiAt(instant)
        return when (half) {
            MoonCycleHalf.FIRST_HALF -> tithi == number
            // Waning-half tithis count on from the waxing half, so tithi 3 of the waning half is
            // overall tithi 18.
            MoonCycleHalf.SECOND_HALF -> tithi == number + 15
            MoonCycleHalf.BOTH -> tithi == number || tithi == number + 15
        }
    }

    override fun ruleToNL(): String {
        val which = when (half) {
            MoonCycleHalf.FIRST_HALF -> "of the waxing half"
            MoonCycleHalf.SECOND_HALF -> "of the waning half"
            MoonCycleHalf.BOTH -> "of either half"
        }
        val whenRead = if (time == DayMoment.SUNRISE) "at sunrise"
        else "at ${time.name.lowercase()}"
        return "the ${ordinal(number)} tithi $which, $whenRead"
    }

    override fun occursOn(date: LocalDate?): Boolean =
        date != null && date >= eventStartDate && named(date)

    override fun _nextOccurrence(previousDate: LocalDate?): LocalDate? {
        requireNotNull(previousDate)
        if (place == null) return null
        // The search starts the day after previousDate, but never before eventStartDate.
        var day = maxOf(previousDate.plusDays(1), eventStartDate)
        // After SEARCH_DAYS days with no match, the search ends and returns null.
        repeat(SEARCH_DAYS) {
            if (named(day)) return day
            day = day.plusDays(1)
        }
        return null
    }

    override fun _lastOccurrence(nextDate: LocalDate?): LocalDate? {
        requireNotNull(nextDate)
        if (place == null) return null
        var day = nextDate.minusDays(1)
        // The backward walk has no fixed horizon and stops only at eventStartDate.
        while (day >= eventStartDate) {
            if (named(day)) return day
            day = day.minusDays(1)
        }
        return null
    }

    override fun _occurrencesBetween(windowStartDate: LocalDate?, windowEndDate: LocalDate?): List<LocalDate> {
        requireNotNull(windowStartDate)
        requireNotNull(windowEndDate)
        if (place == null) return emptyList()
        // Both window ends are included. The result is empty when the start falls after
        // windowEndDate.
        return generateSequence(maxOf(windowStartDate, eventStartDate)) { it.plusDays(1) }
            .takeWhile { it <= windowEndDate }
            .filter(::named)
            .toList()
    }

    companion object {
        /** Horizon for [_nextOccurrence]. */
        private const val SEARCH_DAYS = 70

        private val HALVES = setOf("WAXING", "WANING", "FIRST_HALF", "SECOND_HALF")
        val REGEX = Regex("""^Tithi\(\s*(\d{1,2}(?:\s*,\s*[A-Z_]+){0,2})\s*\)$""")

        fun matches(input: String): Boolean =
            runCatching { TithiRule(input, LocalDate(2000, 1, 1), null) }.isSuccess
    }
}
