/*
 * Builds the months of a lunisolar year from true new moons and solar terms, turning every instant
 * into a local date in one fixed zone. monthsOf asks monthsFromSolstice for two
 * solstice-to-solstice spans, cuts out the run from month 1 to the next month 1, and caches it.
 * monthsFromSolstice uses lunationHolding to find the lunations holding two December solstices,
 * dates their new moons with startOf, and numbers the months, marking a leap month when thirteen
 * lunations lie between. yearOf and the inherited conversions all rest on monthsOf, and each zone
 * instance keeps its own cache.
 */
package com.example.cal.calendars

import com.example.cal.rules.utils.astronomy.SolarTerms
import com.example.cal.rules.utils.moon.MoonPhaseInstants
import com.example.cal.rules.utils.moon.PrincipalPhase

import kotlin.time.Instant

import kotlinx.datetime.FixedOffsetTimeZone
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.UtcOffset
import kotlinx.datetime.toLocalDateTime

/**
 * The Chinese lunisolar calendar and its Korean and Vietnamese forms, which differ only in the
 * zone whose local dates the new moons and solar terms fall on.
 *
 * Months start on the local date of each new moon. The month holding the December solstice is
 * month 11; when two such months lie 13 months apart, the first month between them without a
 * principal term (a multiple of 30 degrees of solar longitude) is a leap month and repeats the
 * previous month's number. The year starts with month 1 and is numbered by the Gregorian year
 * in which month 1 starts.
 */
class LunisolarCalendar private constructor(
    private val zone: TimeZone,
) : CalendarSystem {
    override val dayReckoning: DayReckoning = ZoneReckoning(zone)

    /** Years already computed; the map is replaced, never mutated. */
    @Volatile
    private var computed: Map<Int, List<CalendarMonth>> = emptyMap()

    override fun monthsOf(year: Int): List<CalendarMonth> {
        computed[year]?.let { return it }
        // Month 1 of [year] lies in the months counted from the solstice of year - 1; the next
        // year's month 1 in those counted from the solstice of year.
        val all = monthsFromSolstice(year) + monthsFromSolstice(year + 1)
        // MonthLabel(1) has leap false and data-class equality compares it, so a leap month
        // numbered 1 never matches here.
        val first = all.indexOfFirst { it.first == MonthLabel(1) }
        // The search starts past first, so this is the following year's month 1; first throws if
        // the two spans hold no second one.
        val next = (first + 1 until all.size).first { all[it].first == MonthLabel(1) }
        val months = (first until next).map { i ->
            val (label, start) = all[i]
            // The length is the gap in days to the next month's start; all[i + 1] always exists
            // because i stops before next. For 2024, month 1 starts 2024-02-10 and the next month
            // 1 starts 2025-01-29.
            CalendarMonth(year, label, start, (all[i + 1].second.toEpochDays() - start.toEpochDays()).toInt())
        }
        // A new map is built and published rather than the old one being changed, so a reader
        // never sees a map part-way through an update.
        computed = computed + (year to months)
        return months
    }

    /** Month 1 always starts in January or February, so the year is the date's or the one before. */
    override fun yearOf(date: LocalDate): Int =
        if (date < monthsOf(date.year).first().start) date.year - 1 else date.year

    /**
     * The labelled month starts from month 11 of Gregorian year - 1 (the one holding its December
     * solstice) up to, not including, month 11 of [year].
     */
    private fun monthsFromSolstice(year: Int): List<Pair<MonthLabel, LocalDate>> {
        // first is the month 11 holding the solstice of year - 1 and last the one holding the
        // solstice of year; last's start is kept in starts only as the end of the final month and
        // gets no label.
        val first = lunationHolding(SolarTerms.instant(year - 1, 270))
        val last = lunationHolding(SolarTerms.instant(year, 270))
        val starts = (first..last).map { startOf(it) }
        // The principal terms of [year] before its December solstice: 300 and 330 degrees fall in
        // January and February, 0..240 from March on.
        val terms = (listOf(300, 330) + (0..240 step 30)).map { localDate(SolarTerms.instant(year, it)) }
        // Thirteen lunations between the two month 11s means one leap month: it is the first month
        // from index 1 whose range from its start up to the next start holds no term date.
        val leapIndex =
            if (last - first == 13) {
                (1 until 13).first { i -> terms.none { it >= starts[i] && it < starts[i + 1] } }
            } else {
                -1
            }
        // number is the last plain number handed out: each plain month takes the next one
        // cyclically (11, 12, 1) and a leap month repeats it without advancing. For 2023, index 1
        // is 12, index 2 is 1, index 3 is 2, and leap index 4 is leap 2, starting 2023-03-22.
        var number = 11
        return (0 until last - first).map { i ->
            val label = when {
                i == 0 -> MonthLabel(11)
                i == leapIndex -> MonthLabel(number, leap = true)
                else -> MonthLabel(number % 12 + 1).also { number = it.number }
            }
            label to starts[i]
        }
    }

    /** The lunation whose month holds the local date of [instant]. */
    private fun lunationHolding(instant: Instant): Int {
        val date = localDate(instant)
        // lunationNear gives the nearest new moon, which may fall after the date, so the two loops
        // settle on k with startOf(k) <= date < startOf(k + 1).
        var k = MoonPhaseInstants.lunationNear(instant, PrincipalPhase.NEW)
        while (startOf(k) > date) k--
        while (startOf(k + 1) <= date) k++
        return k
    }

    /**
     * A month starts on the local date of its new moon whatever the hour, so the same instant can
     * start a month a day apart in two zones.
     */
    private fun startOf(lunation: Int): LocalDate =
        localDate(MoonPhaseInstants.instant(lunation, PrincipalPhase.NEW))

    private fun localDate(instant: Instant): LocalDate = instant.toLocalDateTime(zone).date

    /**
     * Each instance holds its own zone and its own cache of years.
     */
    companion object {
        /** Local dates in UTC+8. */
        val CHINESE = LunisolarCalendar(FixedOffsetTimeZone(UtcOffset(hours = 8)))

        /** Local dates in UTC+9. */
        val KOREAN = LunisolarCalendar(FixedOffsetTimeZone(UtcOffset(hours = 9)))

        /** Local dates in UTC+7. */
        val VIETNAMESE = LunisolarCalendar(FixedOffsetTimeZone(UtcOffset(hours = 7)))
    }
}
