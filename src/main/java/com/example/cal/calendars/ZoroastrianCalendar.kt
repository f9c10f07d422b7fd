package com.example.cal.calendars

import com.example.cal.extensions.plusDays

import kotlinx.datetime.LocalDate

/**
 * The Zoroastrian calendar: twelve months of thirty days followed by the
 * Gatha days as a thirteenth month. The Shahanshahi, Kadmi and Fasli
 * variants differ only in where the year begins and in their day reckoning.
 */
class ZoroastrianCalendar private constructor(
    private val navrozIn: (Int) -> LocalDate,
    override val dayReckoning: DayReckoning,
) : CalendarSystem {

    /** The Gregorian date on which Zoroastrian [year] begins. */
    fun navroz(year: Int): LocalDate = navrozIn(year + YEAR_OFFSET)

    override fun monthsOf(year: Int): List<CalendarMonth> {
        val start = navroz(year)
        // The Gatha month takes whatever the year holds beyond 360 days: 365 days give 5, 366 give
        // 6.
        val gathaDays = (navroz(year + 1).toEpochDays() - start.toEpochDays()).toInt() - 360
        val monthLengths = (1..12).map { MonthLabel(it) to 30 } + (MonthLabel(13) to gathaDays)
        var cursor = start
        return monthLengths.map { (month, length) ->
            CalendarMonth(year, month, cursor, length).also { cursor = cursor.plusDays(length) }
        }
    }

    override fun yearOf(date: LocalDate): Int {
        val y = date.year - YEAR_OFFSET
        // navroz(y) falls in Gregorian year y + 630, so a date before it belongs to the previous
        // year.
        return if (date >= navroz(y)) y else y - 1
    }

    override val monthNames = MONTH_NAMES

    companion object {
        private const val YEAR_OFFSET = 630

        /**
         * Shahanshahi years have 365 days counted from this day, with no leap days.
         */
        private val SHAHANSHAHI_EPOCH = FixedDay.of(LocalDate(1129, 3, 21))

        /** Spellings of each month name, with the Gatha days as month 13. */
        private val MONTH_NAMES: Map<String, MonthLabel> = buildMap {
            listOf(
                listOf("Farvardin", "Fravardin"),
                listOf("Ardibehesht"),
                listOf("Khordad"),
                listOf("Tir"),
                listOf("Amardad", "Amordad"),
                listOf("Shehrevar", "Shahrevar"),
                listOf("Meher", "Mehr"),
                listOf("Avan", "Aban"),
                listOf("Adar", "Azar"),
                listOf("Dae", "Dey"),
                listOf("Bahman"),
                listOf("Aspandarmad", "Aspandard", "Spendarmad"),
            ).forEachIndexed { i, names -> names.forEach { put(it, MonthLabel(i + 1)) } }
            put("Gatha", MonthLabel(13))
        }

        private val MUMBAI = SunriseReckoning(19.0760, 72.8777)
        private val YAZD = SunriseReckoning(31.8974, 54.3569)

        val SHAHANSHAHI = ZoroastrianCalendar(::shahanshahiNavroz, MUMBAI)

        val KADMI = ZoroastrianCalendar(
            {
                // Kadmi Navroz is 30 days before the Shahanshahi one; when that lands in the
                // previous Gregorian year, the next Shahanshahi Navroz is used instead.
                val maybeThisYear = FixedDay.toDate(FixedDay.of(shahanshahiNavroz(it)) - 30)
                // Thirty days before the Shahanshahi Navroz that still falls within this Gregorian year
                if (maybeThisYear.year == it) maybeThisYear else FixedDay.toDate(FixedDay.of(shahanshahiNavroz(it + 1)) - 30)
            },
            MUMBAI,
        )

        val FASLI = ZoroastrianCalendar({ LocalDate(it, 3, 21) }, YAZD)

        private fun shahanshahiNavroz(gregorianYear: Int): LocalDate {
            val daysSinceEpoch = FixedDay.of(LocalDate(gregorianYear, 1, 1)) - SHAHANSHAHI_EPOCH
            // Ceiling division gives the first epoch anniversary on or after January 1:
            // daysSinceEpoch = 0 gives years = 0, daysSinceEpoch = 1 gives years = 1.
            val years = Math.floorDiv(daysSinceEpoch + 364, 365)
            return FixedDay.toDate(SHAHANSHAHI_EPOCH + 365 * years)
        }
    }
}
