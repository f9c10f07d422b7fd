/*
 * Finds the date each year when the sun reaches the start of one sidereal sign, and answers
 * occurrence queries from those yearly dates. The sign is parsed from the rule text and checked
 * when the rule is built. Each query maps candidate years through dateIn, which gets the crossing
 * instant from Sidereal and turns it into a local date with the reckoning. Every query scans at
 * least one year on either side.
 */
package com.example.cal.rules

import com.example.cal.AbstractRule
import com.example.cal.calendars.DayReckoning
import com.example.cal.calendars.ZoneReckoning
import com.example.cal.extensions.plusDays
import com.example.cal.rules.utils.astronomy.Sidereal
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone

/**
 * A rule that fires on the dates the sun enters a sidereal zodiac sign, written as
 * `Sankranti(n)` or `Sankranti(NAME)`.
 */
class SankrantiRule(
    ruleText: String?,
    eventStartDate: LocalDate,
    private val reckoning: DayReckoning
) : AbstractRule(ruleText!!, eventStartDate) {

    /** Reckons days in the given time zone. */
    constructor(ruleText: String?, eventStartDate: LocalDate, zone: TimeZone = TimeZone.currentSystemDefault()) :
        this(ruleText, eventStartDate, ZoneReckoning(zone))

    /** The sidereal sign: 1 (MESHA) to 12 (MEENA), given as a number or its Sanskrit name. */
    private val sign: Int = REGEX.matchEntire(this.ruleText)
        ?.groupValues?.get(1)
        ?.let { it.toIntOrNull() ?: (SIGNS.indexOf(it) + 1) }
        ?: throw IllegalArgumentException("Invalid Sankranti: ${this.ruleText}")

    init {
        // A number outside 1..12 is rejected here, and so is an unknown name, because indexOf
        // gives -1 and the sign becomes 0.
        require(sign in 1..12) { "A sign is 1 to 12, or one of their names: ${this.ruleText}" }
    }

    /**
     * Sign n starts at longitude (n - 1) * 30, so sign 4 (KARKA) gives 90 degrees.
     */
    private fun dateIn(year: Int): LocalDate =
        reckoning.dateOf(Sidereal.sunReaches(year, (sign - 1) * 30))

    override fun ruleToNL(): String =
        "when the sun enters ${SIGNS[sign - 1].lowercase().replaceFirstChar { it.uppercase() }}"

    override fun occursOn(date: LocalDate?): Boolean =
        date != null &&
                date >= eventStartDate &&
                // Look a year either side of the date's own year.
                (date.year - 1..date.year + 1).any { dateIn(it) == date }

    /**
     * Searches from the day after previousDate, raised to eventStartDate if earlier, and takes the
     * earliest of three yearly crossings on or after it; first throws if none qualifies.
     */
    override fun _nextOccurrence(previousDate: LocalDate?): LocalDate? =
        requireNotNull(previousDate).plusDays(1)
            .let { maxOf(it, eventStartDate) }
            .let { start -> (start.year - 1..start.year + 1).map { dateIn(it) }.first { it >= start } }

    /**
     * Years run newest first, so the first crossing before nextDate is the latest one; it becomes
     * null if it falls before eventStartDate.
     */
    override fun _lastOccurrence(nextDate: LocalDate?): LocalDate? =
        requireNotNull(nextDate).let { end -> (end.year + 1 downTo end.year - 1).map { dateIn(it) }.first { it < end } }
            .takeIf { it >= eventStartDate }

    override fun _occurrencesBetween(windowStartDate: LocalDate?, windowEndDate: LocalDate?): List<LocalDate> {
        requireNotNull(windowStartDate)
        requireNotNull(windowEndDate)
        val start = maxOf(windowStartDate, eventStartDate)
        if (start > windowEndDate) return emptyList()
        // The years reach one past the window on each side, and the filter keeps only dates inside
        // start..windowEndDate.
        return (start.year - 1..windowEndDate.year + 1)
            .map { dateIn(it) }
            .filter { it in start..windowEndDate }
            .sorted()
    }

    companion object {
        val SIGNS = listOf(
            "MESHA", "VRISHABHA", "MITHUNA", "KARKA", "SIMHA", "KANYA",
            "TULA", "VRISHCHIKA", "DHANU", "MAKARA", "KUMBHA", "MEENA"
        )

        val REGEX = Regex("^Sankranti\\(\\s*(\\d{1,2}|[A-Z]+)\\s*\\)$")

        /**
         * Accepts the text only if building a rule from it succeeds; parsing the sign does not use
         * the start date.
         */
        fun matches(input: String): Boolean =
            runCatching { SankrantiRule(input, LocalDate(2000, 1, 1)) }.isSuccess
    }
}
