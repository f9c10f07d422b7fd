/*
 * Matches calendar days on which the moon fits a target parsed from text such as Moon(NAME),
 * Moon(50) or Moon(20..80), optionally followed by a second name for the cycle half. Every query
 * hands the date, target, half and a DayReckoning to MoonCalculator.matches, and the search
 * methods step one day at a time from a point no earlier than eventStartDate. The secondary
 * constructor builds the reckoning from a time zone, defaulting to the system zone.
 */
package com.example.cal.rules

import com.example.cal.AbstractRule
import com.example.cal.calendars.DayReckoning
import com.example.cal.calendars.ZoneReckoning
import com.example.cal.extensions.minusDays
import com.example.cal.extensions.plusDays
import com.example.cal.rules.utils.moon.MoonCalculator
import com.example.cal.rules.utils.moon.MoonCycleHalf
import com.example.cal.rules.utils.moon.MoonTarget
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone

/**
 * Rule that fires on days where the moon matches the specified phase or illumination.
 */
class MoonRule(
    ruleText: String?,
    eventStartDate: LocalDate,
    private val reckoning: DayReckoning,
) : AbstractRule(ruleText!!, eventStartDate) {
    constructor(
        ruleText: String?,
        eventStartDate: LocalDate,
        zone: TimeZone = TimeZone.currentSystemDefault(),
    ) : this(
        ruleText = ruleText,
        eventStartDate = eventStartDate,
        reckoning = ZoneReckoning(zone),
    )

    companion object {
        // Group 1 is an uppercase name, a number of one to three digits, or two such numbers
        // joined by ".."; group 2 is an optional uppercase name after a comma, with whitespace
        // allowed around each argument.
        val REGEX = Regex("^(?:Moon|MOON)\\(\\s*([A-Z_]+|\\d{1,3}(?:\\.\\.\\d{1,3})?)\\s*(?:,\\s*([A-Z_]+)\\s*)?\\)$")

        fun matches(input: String): Boolean = REGEX.matches(input)
    }

    /**
     * Set once in init from the regex groups and read by every query.
     */
    private val target: MoonTarget
    private val half: MoonCycleHalf

    init {
        // Text that does not fully match throws IllegalArgumentException naming the text, before
        // any field is set.
        val match =
            REGEX.matchEntire(this.ruleText)
                ?: throw IllegalArgumentException("Invalid MoonRule format: ${this.ruleText}")
        target = MoonTarget.parse(match.groupValues[1])
        // When the second argument is absent, Kotlin's groupValues holds an empty string for group
        // 2 rather than null, so parse receives that empty string.
        half = MoonCycleHalf.parse(match.groupValues.getOrNull(2))
    }

    override fun ruleToNL(): String =
        when (val currentTarget = target) {
            is MoonTarget.Phase -> {
                "on the ${toReadableMoonName(currentTarget.phase.name)}"
            }

            is MoonTarget.Illumination -> {
                val halfText = toReadableHalfSuffix(half)
                // 0 and 100 percent read as new and full moon, and the waxing or waning suffix is
                // dropped for them.
                when (currentTarget.percent) {
                    0 -> "on the new moon"
                    100 -> "on the full moon"
                    else ->
                        "when the moon is ${currentTarget.percent}% illuminated$halfText"
                }
            }

            is MoonTarget.IlluminationRange -> {
                val halfText = toReadableHalfSuffix(half)
                "when the moon is between ${currentTarget.startPercent}% and " +
                    "${currentTarget.endPercent}% illuminated$halfText"
            }
        }

    override fun occursOn(date: LocalDate?): Boolean {
        if (date == null) {
            return false
        }
        // No occurrences before the event starts
        if (date < eventStartDate) {
            return false
        }

        // Determine whether the specified phase matches for the given date
        return MoonCalculator.matches(date, target, half, reckoning)
    }

    override fun _nextOccurrence(previousDate: LocalDate?): LocalDate {
        // Continue searching forward until a matching phase is found
        var candidate = requireNotNull(previousDate).plusDays(1)
        if (candidate < eventStartDate) candidate = eventStartDate
        while (!MoonCalculator.matches(candidate, target, half, reckoning)) {
            candidate = candidate.plusDays(1)
        }
        return candidate
    }

    override fun _lastOccurrence(nextDate: LocalDate?): LocalDate? {
        // Find the last matching day prior to the given date
        var candidate = requireNotNull(nextDate).minusDays(1)
        // Stops at eventStartDate inclusive, returning null if no day from there up to the day
        // before nextDate matches.
        while (candidate >= eventStartDate) {
            if (MoonCalculator.matches(candidate, target, half, reckoning)) {
                return candidate
            }
            candidate = candidate.minusDays(1)
        }
        return null
    }

    override fun _occurrencesBetween(
        windowStartDate: LocalDate?,
        windowEndDate: LocalDate?,
    ): List<LocalDate> {
        // Scan day by day to collect every matching phase within the window
        val start = requireNotNull(windowStartDate)
        val end = requireNotNull(windowEndDate)
        val dates = mutableListOf<LocalDate>()
        // Days before eventStartDate are skipped; an end before the effective start returns an
        // empty list.
        var candidate = if (start < eventStartDate) eventStartDate else start
        while (candidate <= end) {
            if (MoonCalculator.matches(candidate, target, half, reckoning)) {
                dates.add(candidate)
            }
            candidate = candidate.plusDays(1)
        }
        return dates
    }

    private fun toReadableMoonName(moonName: String): String {
        // A name like ABC_DEF becomes "Abc def".
        return moonName.lowercase().replace("_", " ").replaceFirstChar { it.uppercase() }
    }

    private fun toReadableHalfSuffix(cycleHalf: MoonCycleHalf): String =
        when (cycleHalf) {
            // BOTH adds no suffix, so the text carries no half qualifier.
            MoonCycleHalf.BOTH -> ""
            MoonCycleHalf.FIRST_HALF -> " while waxing"
            MoonCycleHalf.SECOND_HALF -> " while waning"
        }
}
