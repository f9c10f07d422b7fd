/*
 * Turns a `SolarTerm(NAME)` rule into a fixed solar longitude and dates each year's term by
 * converting the instant from `SolarTerms.instant` into a day through the reckoning. Each
 * candidate year gives one date. Every query checks the requested year plus its neighbours, so
 * results do not depend on which calendar year a longitude is filed under. Dates before
 * `eventStartDate` are excluded.
 */
package com.example.cal.rules

import com.example.cal.AbstractRule
import com.example.cal.calendars.DayReckoning
import com.example.cal.calendars.ZoneReckoning
import com.example.cal.extensions.plusDays
import com.example.cal.rules.utils.astronomy.SolarTerms
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone

/**
 * `SolarTerm(NAME)` — one of the 24 solar terms, dated from the sun's
 * apparent longitude ([SolarTerms]) and read as a calendar day through
 * the [DayReckoning] `reckoning`. The four equinox/solstice terms can
 * also be named `MARCH_EQUINOX`, `JUNE_SOLSTICE`, `SEPTEMBER_EQUINOX`
 * and `DECEMBER_SOLSTICE`.
 * Format: `SolarTerm(NAME)`.
 */
class SolarTermRule(
    ruleText: String?,
    eventStartDate: LocalDate,
    private val reckoning: DayReckoning,
) : AbstractRule(ruleText!!, eventStartDate) {

    /** Convenience: read solar terms as civil dates in [zone]. */
    constructor(
        ruleText: String?,
        eventStartDate: LocalDate,
        zone: TimeZone = TimeZone.currentSystemDefault(),
    ) : this(ruleText, eventStartDate, ZoneReckoning(zone))

    private val termName: String
    private val longitude: Int

    init {
        // Uses the base class's `ruleText` field. A text that fails the pattern or names an
        // unknown term makes construction throw.
        val match = REGEX.matchEntire(this.ruleText)
            ?: throw IllegalArgumentException("Invalid SolarTermRule format: ${this.ruleText}")
        termName = match.groupValues[1]
        longitude = LONGITUDES[termName]
            ?: throw IllegalArgumentException("No solar term called $termName: ${this.ruleText}")
    }

    private fun dateIn(year: Int): LocalDate =
        reckoning.dateOf(SolarTerms.instant(year, longitude))

    override fun ruleToNL(): String {
        // Names without a readable form get one capital letter, so "LICHUN" reads "on Lichun".
        val readable = READABLE[termName]
            ?: termName.lowercase().replaceFirstChar { it.uppercase() }
        return "on $readable"
    }

    override fun occursOn(date: LocalDate?): Boolean {
        // A null date, or one before the start, never matches.
        if (date == null || date < eventStartDate) return false
        return ((date.year - 1)..(date.year + 1)).any { dateIn(it) == date }
    }

    override fun _nextOccurrence(previousDate: LocalDate?): LocalDate? {
        // The search begins the day after `previousDate`, but never earlier than `eventStartDate`.
        val after = maxOf(requireNotNull(previousDate).plusDays(1), eventStartDate)
        // Candidates are checked in year order, so the earliest one on or after `after` wins. If
        // this year's term has already passed, next year's term is chosen. `first` throws if no
        // candidate qualifies.
        return ((after.year - 1)..(after.year + 1))
            .map { dateIn(it) }
            .first { it >= after }
    }

    override fun _lastOccurrence(nextDate: LocalDate?): LocalDate? {
        val before = requireNotNull(nextDate)
        // Years are checked in descending order, so the latest term strictly before `before` is
        // found. `takeIf` returns null when that term falls before the start.
        return ((before.year + 1) downTo (before.year - 1))
            .map { dateIn(it) }
            .first { it < before }
            .takeIf { it >= eventStartDate }
    }

    override fun _occurrencesBetween(
        windowStartDate: LocalDate?,
        windowEndDate: LocalDate?,
    ): List<LocalDate> {
        val start = maxOf(requireNotNull(windowStartDate), eventStartDate)
        val end = requireNotNull(windowEndDate)
        // After clamping to the start date, a window that ends first yields nothing.
        if (start > end) return emptyList()
        // The year range is padded by one on each side. The filter keeps only dates inside the
        // inclusive window, in ascending order.
        return ((start.year - 1)..(end.year + 1))
            .map { dateIn(it) }
            .filter { it in start..end }
    }

    companion object {
        val REGEX = Regex("^SolarTerm\\(\\s*([A-Z_]+)\\s*\\)$")

        /** The 24 terms by solar longitude, first term at longitude 0, plus the equinox/solstice aliases. */
        val LONGITUDES: Map<String, Int> = buildMap {
            // Index times 15 gives the longitude: CHUNFEN 0, QINGMING 15, up to JINGZHE 345.
            listOf(
                "CHUNFEN", "QINGMING", "GUYU", "LIXIA", "XIAOMAN", "MANGZHONG",
                "XIAZHI", "XIAOSHU", "DASHU", "LIQIU", "CHUSHU", "BAILU",
                "QIUFEN", "HANLU", "SHUANGJIANG", "LIDONG", "XIAOXUE", "DAXUE",
                "DONGZHI", "XIAOHAN", "DAHAN", "LICHUN", "YUSHUI", "JINGZHE",
            ).forEachIndexed { index, name -> put(name, index * 15) }
            // The aliases reuse longitudes 0, 90, 180 and 270, the same values as CHUNFEN, XIAZHI,
            // QIUFEN and DONGZHI.
            put("MARCH_EQUINOX", 0)
            put("JUNE_SOLSTICE", 90)
            put("SEPTEMBER_EQUINOX", 180)
            put("DECEMBER_SOLSTICE", 270)
        }

        private val READABLE = mapOf(
            "MARCH_EQUINOX" to "the March equinox",
            "JUNE_SOLSTICE" to "the June solstice",
            "SEPTEMBER_EQUINOX" to "the September equinox",
            "DECEMBER_SOLSTICE" to "the December solstice",
        )

        /** Does [input] have the shape and name of a SolarTerm rule? */
        fun matches(input: String): Boolean {
            val name = REGEX.matchEntire(input)?.groupValues?.get(1)
            // Checks the name as well as the shape, so a `true` result means the constructor will
            // not reject the text.
            return name != null && LONGITUDES.containsKey(name)
        }
    }
}
