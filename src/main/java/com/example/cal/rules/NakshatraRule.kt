/*
 * Finds the days on which the Moon's sidereal longitude, sampled once a day at a chosen moment at
 * the place, lies in one of 27 equal sectors. The constructor turns the rule text into a 1-based
 * sector number and a DayMoment (sunrise unless a second argument names another). Every query
 * walks day by day and asks named, the only method that does the astronomy. With no place, named
 * is false for every day.
 */
package com.example.cal.rules

import com.example.cal.AbstractRule
import com.example.cal.GeoPoint
import com.example.cal.extensions.minusDays
import com.example.cal.extensions.plusDays
import com.example.cal.rules.utils.astronomy.Sidereal
import kotlinx.datetime.LocalDate
import kotlin.math.floor

/**
 * `Nakshatra(8)` and kin: the days on which the Moon's sidereal longitude, taken at the given
 * time of day (sunrise by default) at the place, lies in the given one of 27 equal sectors.
 * Without a place it never occurs.
 */
class NakshatraRule(
    ruleText: String?,
    eventStartDate: LocalDate,
    private val place: GeoPoint?,
) : AbstractRule(ruleText!!, eventStartDate) {

    companion object {
        /**
         * A sector's number is its index here plus one, so ASHWINI is 1.
         */
        val NAMES = listOf(
            "ASHWINI", "BHARANI", "KRITTIKA", "ROHINI", "MRIGASHIRA", "ARDRA",
            "PUNARVASU", "PUSHYA", "ASHLESHA", "MAGHA", "PURVA_PHALGUNI", "UTTARA_PHALGUNI",
            "HASTA", "CHITRA", "SWATI", "VISHAKHA", "ANURADHA", "JYESHTHA",
            "MULA", "PURVA_ASHADHA", "UTTARA_ASHADHA", "SHRAVANA", "DHANISHTA", "SHATABHISHA",
            "PURVA_BHADRAPADA", "UTTARA_BHADRAPADA", "REVATI",
        )
        /**
         * The first argument is one or two digits or an uppercase name; the optional second token
         * is the time of day.
         */
        val REGEX = Regex("^Nakshatra\\(\\s*((?:\\d{1,2}|[A-Z_]+)(?:\\s*,\\s*[A-Z_]+)?)\\s*\\)$")

        /**
         * Each sector spans 13.333… degrees.
         */
        private const val SPAN = 360.0 / 27.0

        /**
         * The forward search gives up and returns null after this many days.
         */
        private const val SEARCH_DAYS = 60

        /**
         * The placeholder date and null place matter only because construction parses the text, so
         * any parse error makes this false.
         */
        fun matches(input: String) = runCatching { NakshatraRule(input, kotlinx.datetime.LocalDate(2000, 1, 1), null) }
            .isSuccess
    }

    private val number: Int
    private val time: DayMoment

    init {
        val arguments = REGEX.matchEntire(this.ruleText)?.groupValues?.get(1)?.split(",")?.map(String::trim)
            ?: throw IllegalArgumentException("Invalid Nakshatra: ${this.ruleText}")
        // An unknown name gives indexOf -1 plus 1, which is 0, so the range check below rejects
        // it.
        number = arguments.first().toIntOrNull() ?: (NAMES.indexOf(arguments.first()) + 1)
        if (number !in 1..27) throw IllegalArgumentException("A nakshatra is 1 to 27, or one of their names: ${this.ruleText}")
        val rest = arguments.drop(1)
        if (rest.size > 1) throw IllegalArgumentException("Nakshatra takes a nakshatra and at most a time of day: ${this.ruleText}")
        time = rest.firstOrNull()?.let { DayMoment.fromToken(it) ?: throw IllegalArgumentException("Not a time of day: $it") } ?: DayMoment.SUNRISE
    }

    override fun occursOn(date: LocalDate?): Boolean = date != null && date >= eventStartDate && named(date)

    override fun _nextOccurrence(previousDate: LocalDate?): LocalDate? {
        val before = requireNotNull(previousDate)
        if (place == null) return null
        var day = maxOf(before.plusDays(1), eventStartDate)
        // Starts the day after previousDate, but never before eventStartDate.
        repeat(SEARCH_DAYS) { if (named(day)) return day; day = day.plusDays(1) }
        return null
    }

    override fun _lastOccurrence(nextDate: LocalDate?): LocalDate? {
        val after = requireNotNull(nextDate)
        if (place == null) return null
        var day = after.minusDays(1)
        // Has no day limit and stops only at eventStartDate.
        while (day >= eventStartDate) { if (named(day)) return day; day = day.minusDays(1) }
        return null
    }

    override fun _occurrencesBetween(windowStartDate: LocalDate?, windowEndDate: LocalDate?): List<LocalDate> {
        val windowStart = requireNotNull(windowStartDate)
        val windowEnd = requireNotNull(windowEndDate)
        if (place == null) return emptyList()
        return generateSequence(maxOf(windowStart, eventStartDate)) { it.plusDays(1) }
            .takeWhile { it <= windowEnd }
            .filter(::named)
            .toList()
    }

    override fun ruleToNL(): String {
        val whenSays = if (time == DayMoment.SUNRISE) "at sunrise" else "at ${time.name.lowercase()}"
        // PURVA_PHALGUNI becomes "Purva phalguni".
        val name = NAMES[number - 1].lowercase().replace('_', ' ').replaceFirstChar(Char::uppercase)
        return "when the Moon is in $name, $whenSays"
    }

    private fun named(date: LocalDate): Boolean {
        val at = place ?: return false
        // A day on which the moment has no time at the place never counts.
        val moment = time.on(date, at) ?: return false
        // A longitude of 100 degrees gives floor(7.5) + 1 = 8, PUSHYA.
        return floor(Sidereal.moonLongitude(moment) / SPAN).toInt() + 1 == number
    }
}
