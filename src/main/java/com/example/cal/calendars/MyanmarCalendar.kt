package com.example.cal.calendars

import com.example.cal.extensions.plusDays
import kotlin.math.floor
import kotlinx.datetime.LocalDate

/**
 * Myanmar lunisolar calendar. A watat year inserts a second Waso month, and a
 * big watat year also adds a day to Nayon.
 */
object MyanmarCalendar : CalendarSystem {
    // In a watat year the inserted first Waso carries its own label, "FirstWaso".
    override val monthNames: Map<String, MonthLabel> =
        mapOf(
            "Tagu" to 1, "Kason" to 2, "Kasone" to 2, "Nayon" to 3, "Nayone" to 3,
            "Waso" to 4, "Wagaung" to 5, "Tawthalin" to 6, "Thadingyut" to 7,
            "Tazaungmon" to 8, "Tazaungmone" to 8, "Nadaw" to 9, "Pyatho" to 10,
            "Tabodwe" to 11, "Tabaung" to 12,
        ).mapValues { MonthLabel(it.value) } +
            ("FirstWaso" to MonthLabel(4, leap = true))
    override val namesHalves = true

    // Months already worked out, per year.
    @Volatile
    private var computed: Map<Int, List<CalendarMonth>> = emptyMap()

    /**
     * Year types: 0 is common and any other type adds FirstWaso; only type 2 also gives Nayon its
     * extra day.
     */
    private const val COMMON = 0
    private const val BIG_WATAT = 2

    /**
     * Per-era watat parameters:
     * - [id]: era number; from 2.0 on the watat test uses the lunar excess.
     * - [watatOffset]: days added to the full-moon estimate.
     * - [fullMoonCorrections]: integer-day corrections of that estimate, by year.
     * - [months]: months used for the watat threshold.
     * - [watatExceptions]: years where the computed watat flag is inverted.
     */
    private class Era(
        val id: Double,
        val watatOffset: Double,
        val months: Int,
        val fullMoonCorrections: Map<Int, Int>,
        val watatExceptions: Set<Int>,
    )

    /**
     * The figures match the era tables of mc.js in the npm package myanmar-calendar 1.1.0. Eras 1.1
     * and 1.2 share [MAKARANTA_CORRECTIONS]: its years up to 767 are era 1.1's, the rest era 1.2's.
     */
    private fun eraOf(year: Int) =
        when {
            year >= 1312 -> Era(3.0, -0.5, 8, mapOf(1377 to 1), setOf(1344, 1345))
            year >= 1217 -> Era(2.0, -1.0, 4, mapOf(1234 to 1, 1261 to -1), setOf(1263, 1264))
            year >= 1100 ->
                Era(
                    1.3, -0.85, -1,
                    mapOf(
                        1120 to 1, 1126 to -1, 1150 to 1, 1172 to -1, 1207 to 1,
                    ),
                    setOf(1201, 1202),
                )
            year >= 798 -> Era(1.2, -1.1, -1, MAKARANTA_CORRECTIONS, emptySet())
            else -> Era(1.1, -1.1, -1, MAKARANTA_CORRECTIONS, emptySet())
        }

    /**
     * Epoch day 0 maps to Julian day 2440588, so the result is a whole-day number.
     */
    private fun julianDay(date: LocalDate): Long = date.toEpochDays() + UNIX_EPOCH_JULIAN_DAY

    private val MAKARANTA_CORRECTIONS =
        mapOf(
            205 to 1, 246 to 1, 471 to 1, 572 to -1, 651 to 1,
            653 to 2, 656 to 1, 672 to 1, 729 to 1, 767 to -1,
            813 to -1, 849 to -1, 851 to -1, 854 to -1, 927 to -1, 933 to -1, 936 to -1,
            938 to -1, 949 to -1, 952 to -1, 963 to -1, 968 to -1, 1039 to -1,
        )

    private const val SOLAR_YEAR = 365.2587564814815
    private const val LUNAR_MONTH = 29.53058794607172
    private const val MYANMAR_EPOCH = 1954168.050623
    private const val UNIX_EPOCH_JULIAN_DAY = 2440588

    /** Whether [year] has a watat month, and the Julian day of its full moon. */
    private fun watat(year: Int): Pair<Boolean, Double> {
        val era = eraOf(year)
        val offset = era.watatOffset + (era.fullMoonCorrections[year] ?: 0)
        // 0.9076417607184055 is a solar month minus a lunar month.
        val threshold = 0.9076417607184055 * (12 - era.months)
        // The excess is how far the year runs past whole lunar months. When it falls below the
        // threshold it is raised by one lunar month, so it always lies in [threshold, threshold +
        // 29.53).
        var excess = (SOLAR_YEAR * (year + 3739)).mod(LUNAR_MONTH)
        if (excess < threshold) {
            excess += LUNAR_MONTH
        }
        val fullMoon = Math.rint(SOLAR_YEAR * year + MYANMAR_EPOCH - excess + 132.88764575732273 + offset)
        // Era 3.0 (months 8), for example, is watat when the excess is at least 29.53 - 7.26 =
        // 22.27 days. Earlier eras use a 19-year cycle instead: a year is watat when (7 * year +
        // 2) mod 19 is 12 to 18, which is seven years in every nineteen.
        val isWatat =
            if (era.id >= 2.0) {
                excess >= LUNAR_MONTH - 0.9076417607184055 * era.months
            } else {
                (year * 7 + 2).mod(19) / 12 == 1
            }
        return (isWatat xor (year in era.watatExceptions)) to fullMoon
    }

    private class Shape(val type: Int, val firstTagu: LocalDate)

    // Year shapes already worked out, per year.
    @Volatile
    private var shapes: Map<Int, Shape> = emptyMap()

    private fun yearShape(year: Int): Shape {
        shapes[year]?.let { return it }
        val (isWatat, fullMoon) = watat(year)
        // Step back to the nearest earlier watat year, at most three years.
        var back = 0
        var previous: Pair<Boolean, Double>
        /**
         * This always steps back at least one year. It stops at the first earlier watat year, or
         * after three years even if none was found.
         */
        do {
            previous = watat(year - ++back)
        } while (!previous.first && back < 3)
        /**
         * The full-moon gap to that earlier year is taken mod 354 and counted in 31-day steps. A
         * gap of 30 days gives type 1, and 31 to 61 days gives type 2.
         */
        val type =
            if (isWatat) {
                ((fullMoon - previous.second).mod(354.0) / 31).toInt() + 1
            } else {
                COMMON
            }
        /**
         * First Tagu is 102 days before the earlier full moon moved forward 354 days per year
         * stepped back.
         */
        val firstTaguJulianDay = (previous.second + 354 * back - 102).toLong()
        val shape = Shape(type, LocalDate.fromEpochDays((firstTaguJulianDay - UNIX_EPOCH_JULIAN_DAY).toInt()))
        /**
         * The map is replaced, not changed, so readers of the volatile field see either the whole
         * old map or the whole new one.
         */
        shapes = shapes + (year to shape)
        return shape
    }

    override fun monthsOf(year: Int): List<CalendarMonth> {
        computed[year]?.let { return it }
        val shape = yearShape(year)
        // The month lengths sum to 354 days in a common year, 384 in a watat year and 385 in a big
        // watat year.
        val lengths =
            buildList {
                add(MonthLabel(1) to 29)
                add(MonthLabel(2) to 30)
                add(MonthLabel(3) to 29 + if (shape.type == BIG_WATAT) 1 else 0)
                if (shape.type != COMMON) add(MonthLabel(4, leap = true) to 30)
                for (number in 4..12) add(MonthLabel(number) to 30 - number % 2)
            }
        var start = shape.firstTagu
        val months =
            lengths.map { (label, length) ->
                CalendarMonth(year, label, start, length).also { start = start.plusDays(length) }
            }
        computed = computed + (year to months)
        return months
    }

    override fun yearOf(date: LocalDate): Int {
        // This is only a first guess from mean solar years. The loops then shift it until this
        // year's first Tagu is on or before the date and next year's is after it.
        var year = floor((julianDay(date) - 0.5 - MYANMAR_EPOCH) / SOLAR_YEAR).toInt()
        while (yearShape(year).firstTagu > date) year--
        while (yearShape(year + 1).firstTagu <= date) year++
        return year
    }
}
