package com.example.cal.calendars

import com.example.cal.extensions.plusDays
import kotlinx.datetime.LocalDate

/**
 * Bikram Sambat: a 12-month solar year starting in mid-April (Baisakh 1),
 * anchored at Baisakh 1 1975(VS) = April 13, 1918(CE). Month lengths are read
 * per year from a table.
 */
object NepalCalendar : CalendarSystem {
    override val monthNames: Map<String, MonthLabel> =
        listOf(
            listOf("Baisakh", "Baishakh", "Vaishakh"), listOf("Jestha", "Jeth"),
            listOf("Asar", "Ashadh", "Ashar"), listOf("Shrawan", "Saun"),
            listOf("Bhadra", "Bhadau"), listOf("Asoj", "Ashwin"), listOf("Kartik"),
            listOf("Mangsir", "Mansir"), listOf("Poush", "Push"), listOf("Magh"),
            listOf("Falgun", "Phagun"), listOf("Chaitra", "Chait"),
        ).withIndex().flatMap { (i, names) -> names.map { it to MonthLabel(i + 1) } }.toMap()

    // The table starts at 1975(VS); each year starts where the previous one ends.
    private val LAST_YEAR = 1975 + NepalTable.LENGTHS.size - 1
    /**
     * This list has one more entry than the table, and the last entry is the day after the final
     * covered year. Epoch day -18891 is 13 April 1918.
     */
    private val yearStarts: List<LocalDate> =
        NepalTable.LENGTHS.runningFold(LocalDate.fromEpochDays(-18891)) { start, monthLengths -> start.plusDays(monthLengths.sum()) }

    override val coverage = yearStarts.first()..yearStarts.last().plusDays(-1)

    /**
     * Years outside the table have no months.
     */
    override fun monthsOf(year: Int): List<CalendarMonth> =
        if (year !in 1975..LAST_YEAR) {
            emptyList()
        } else {
            val y = year - 1975
            monthsFrom(
                year,
                FixedDay.of(yearStarts[y]),
                NepalTable.LENGTHS[y].mapIndexed { i, days -> MonthLabel(i + 1) to days },
            )
        }

    override fun yearOf(date: LocalDate): Int =
        when {
            // Dates before the table fall in 1974, a year for which monthsOf returns nothing.
            date < yearStarts.first() -> 1974
            date > coverage.endInclusive -> LAST_YEAR + 1 // coverage ends where out-of-range years begin
            else -> 1975 + yearStarts.indexOfLast { it <= date }
        }
}
