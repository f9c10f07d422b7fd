package com.example.cal.calendars

import com.example.cal.extensions.plusDays
import kotlinx.datetime.LocalDate

/**
 * The traditional Thai lunar calendar (ปฏิทินจันทรคติไทย).
 *
 * A year runs from one new year to the next. Its shape, type A, B or C
 * (with a leap month), follows from astronomical values of the year,
 * adjusted against those of the neighbouring years.
 */
object ThaiLunarCalendar : CalendarSystem {

    override val namesHalves: Boolean = true

    private const val GREGORIAN_OFFSET = 638
    private const val DAYS_IN_800_YEARS = 292207L
    private const val UNITS_IN_A_DAY = 800L
    private const val EPOCH_OFFSET = 373L
    private const val EPOCH_JULIAN_DAY = 1954167L

    /**
     * Each array has one more entry than the year has months. Its last entry is the year length:
     * 354, 355 or 384.
     */
    private val CUMULATIVE = mapOf(
        'A' to intArrayOf(0, 29, 59, 88, 118, 147, 177, 206, 236, 265, 295, 324, 354),
        'B' to intArrayOf(0, 29, 59, 89, 119, 148, 178, 207, 237, 266, 296, 325, 355),
        'C' to intArrayOf(0, 29, 59, 88, 118, 148, 177, 207, 236, 266, 295, 325, 354, 384),
    )

    /** One computed Thai lunar year. */
    private class Year(val year: Int) {
        /** Day count since the era's epoch. */
        val horakhun: Long
        private val kammacapon: Long
        private val avoman: Long
        val tithi: Int
        private val weekday: Int
        private val nextTithi: Int
        private val hasLeapDay: Boolean

        var langsak: Int
        var newYearWeekday: Int
        var isOffset = false
        var type: Char
        var nextNewYearWeekday: Int

        init {
            // Example for year 0: floor(373 / 800) + 1 = 1, and kammacapon is 800 - 373 = 427.
            horakhun = (year * DAYS_IN_800_YEARS + EPOCH_OFFSET).floorDiv(UNITS_IN_A_DAY) + 1
            kammacapon = UNITS_IN_A_DAY - (year * DAYS_IN_800_YEARS + EPOCH_OFFSET).mod(UNITS_IN_A_DAY)
            // A remainder of 0 is mapped to 692, so avoman is in 1..692. That case also lowers
            // tithi by one.
            avoman = (horakhun * 11 + 650).mod(692L).let { if (it == 0L) 692L else it }
            val kajadhipabdoman = horakhun + (horakhun * 11 + 650).floorDiv(692L)
            tithi = (kajadhipabdoman.mod(30L).toInt()).let { if (avoman == 692L) it - 1 else it }
            weekday = horakhun.mod(7L).toInt()
            val nextYearHorakhun =
                ((year + 1) * DAYS_IN_800_YEARS + EPOCH_OFFSET).floorDiv(UNITS_IN_A_DAY) + 1
            val nextYearKajadhipabdoman =
                nextYearHorakhun + (nextYearHorakhun * 11 + 650).floorDiv(692L)
            nextTithi = nextYearKajadhipabdoman.mod(30L).toInt()
            hasLeapDay = kammacapon <= 207

            // Initial guesses, adjusted later by settled() against the neighbouring years.
            langsak = maxOf(1, tithi)
            // Adding 35 keeps the dividend non-negative, because Kotlin's % keeps the dividend's
            // sign. The subtracted term is at most 34, so the sum is at least 2.
            newYearWeekday =
                (weekday - (if (langsak < 6) langsak + 29 else langsak) + 1 + 35) % 7
            var guessType = if (tithi <= 24 && tithi >= 6) 'A' else 'C'
            if (tithi == 25 && nextTithi == 5) guessType = 'A'
            if (hasLeapDay && avoman <= 126 || !hasLeapDay && avoman <= 137) {
                // A lowercase 'c' marks a provisional leap year that settled() resolves against
                // its neighbours.
                guessType = if (guessType != 'C') 'B' else 'c'
            }
            type = guessType
            val typeAddDays = when (type) {
                'A' -> 4
                'B' -> 5
                else -> 6                              // 'C' included
            }
            nextNewYearWeekday = (newYearWeekday + typeAddDays) % 7
        }

        companion object {
            @Volatile
            private var shapes: Map<Int, Shape> = emptyMap()

            private const val UNIX_EPOCH_JULIAN_DAY = 2440588L

            fun settled(year: Int): Shape {
                // The map is replaced, never mutated, so each read sees a complete snapshot.
                shapes[year]?.let { return it }
                // The window holds five years with the requested year at index 2. The loops use
                // 1..3, so i - 1 and i + 1 stay in range.
                val window = (year - 2..year + 2).map { Year(it) }

                // Tithi 24 followed by tithi 6: the requested year becomes type C, its next new year
                // two weekdays later than type A's.
                if (window[2].tithi == 24 && window[3].tithi == 6) {
                    window[2].type = 'C'
                    window[2].nextNewYearWeekday = (window[2].nextNewYearWeekday + 2) % 7
                }

                // A provisional 'c' year turns one neighbour into type B: the next one if it
                // already meets the previous year, otherwise the previous one.
                for (i in 1..3) {
                    if (window[i].type == 'c') {
                        // j is +1 or -1, and i is in 1..3, so i + j is in 0..4.
                        val j = if (window[i].newYearWeekday == window[i - 1].nextNewYearWeekday) 1 else -1
                        window[i + j].type = 'B'
                        window[i + j].nextNewYearWeekday = (window[i + j].nextNewYearWeekday + 1) % 7
                    }
                }

                // A year that meets neither neighbour's new-year weekday is offset by one day.
                for (i in 1..3) {
                    if (window[i - 1].nextNewYearWeekday != window[i].newYearWeekday &&
                        window[i].nextNewYearWeekday != window[i + 1].newYearWeekday
                    ) {
                        window[i].isOffset = true
                        window[i].langsak++
                        window[i].newYearWeekday = (window[i].newYearWeekday + 6) % 7
                        window[i].nextNewYearWeekday = (window[i].nextNewYearWeekday + 6) % 7
                    }
                }

                val center = window[2]
                val type = if (center.type == 'c') 'C' else center.type
                // Same as langsak, but small values reach back into the previous month.
                val offsetDays = if (center.langsak < 6 + (if (center.isOffset) 1 else 0)) {
                    center.langsak + 29
                } else {
                    center.langsak
                }
                val firstHorakhun = center.horakhun + 1 - offsetDays
                val settled = Shape(
                    LocalDate.fromEpochDays((firstHorakhun + EPOCH_JULIAN_DAY - UNIX_EPOCH_JULIAN_DAY).toInt()),
                    CUMULATIVE.getValue(type),
                    if (type == 'C') WITH_LEAP_MONTH else ORDINARY,
                )
                shapes = shapes + (year to settled)
                return settled
            }
        }
    }

    /** A year's resolved shape: first day, day boundaries, twelve or thirteen months. */
    private class Shape(
        val firstDay: LocalDate,
        val cumulative: IntArray,
        val months: List<MonthLabel>,
    )

    private val ORDINARY = (5..8).map { MonthLabel(it) } + (9..12).map { MonthLabel(it) } + (1..4).map { MonthLabel(it) }
    /**
     * The leap month is a second month 8, placed after the first.
     */
    private val WITH_LEAP_MONTH =
        (5..8).map { MonthLabel(it) } + MonthLabel(8, leap = true) + (9..12).map { MonthLabel(it) } + (1..4).map { MonthLabel(it) }

    override fun monthsOf(year: Int): List<CalendarMonth> {
        computed[year]?.let { return it }
        val shape = Year.settled(year)
        return shape.months.mapIndexed { i, label ->
            CalendarMonth(
                year = year,
                label = label,
                start = shape.firstDay.plusDays(shape.cumulative[i]),
                length = shape.cumulative[i + 1] - shape.cumulative[i],
            )
        }.also { computed = computed + (year to it) }
    }

    @Volatile
    private var computed: Map<Int, List<CalendarMonth>> = emptyMap()

    override fun yearOf(date: LocalDate): Int {
        // This is a first estimate. The loops shift it until firstDay(year) <= date <
        // firstDay(year + 1).
        var year = date.year - GREGORIAN_OFFSET
        while (Year.settled(year).firstDay > date) year--
        while (Year.settled(year + 1).firstDay <= date) year++
        return year
    }

}
