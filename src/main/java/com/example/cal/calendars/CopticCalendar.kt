/*
 * Converts between dates and the Coptic reckoning, and with a different epoch and month names the
 * Ethiopic one. yearOf estimates a year from the fixed day, and yearContaining corrects that
 * estimate against yearStart. monthsOf lays out the year's thirteen months from the same
 * yearStart. monthNames is built once from the spelling lists, so every spelling maps to its
 * one-based month number.
 */
package com.example.cal.calendars

import kotlinx.datetime.LocalDate

/**
 * The Coptic calendar and, with another epoch and other month names, the Ethiopic one.
 * Twelve months of thirty days and a thirteenth of five, six when the year is three
 * mod four.
 */
class CopticCalendar private constructor(
    private val epoch: Int,
    names: List<List<String>>,
) : CalendarSystem {
    /** Every accepted spelling of each month, mapped to that month's label. */
    override val monthNames: Map<String, MonthLabel> =
        names.flatMapIndexed { index, spellings ->
            spellings.map { it to MonthLabel(index + 1) }
        }.toMap()

    override fun monthsOf(year: Int): List<CalendarMonth> {
        // Kotlin's mod is non-negative for a positive divisor, so year -1 also counts as three mod
        // four and gets six epagomenal days.
        val lengths = (1..12).map { MonthLabel(it) to 30 } +
            (MonthLabel(13) to if (year.mod(4) == 3) 6 else 5)
        return monthsFrom(year, yearStart(year), lengths)
    }

    override fun yearOf(date: LocalDate): Int {
        val fixed = FixedDay.of(date)
        // Estimates the year from a mean year of 1461/4 days, so fixed equal to epoch gives year
        // 1; yearContaining then moves the estimate by whole years until it is exact.
        val guess = (4 * (fixed - epoch)).floorDiv(1461) + 1
        return yearContaining(fixed, guess, ::yearStart)
    }

    /**
     * floorDiv(4) adds one day for each earlier year that is three mod four, so year 4 starts at
     * epoch + 1096, because year 3 had 366 days.
     */
    internal fun yearStart(year: Int): Int = epoch + 365 * (year - 1) + year.floorDiv(4)

    companion object {
        /** Epoch: fixed day 103605, Julian 284-08-29. */
        val COPTIC: CopticCalendar = CopticCalendar(
            epoch = 103605,
            names = listOf(
                listOf("Thout", "Thoth", "Tout"),
                listOf("Paopi", "Paophi", "Baba"),
                listOf("Hathor", "Athyr", "Hatur"),
                listOf("Koiak", "Choiak", "Khoiak", "Kiahk"),
                listOf("Tobi", "Tybi", "Tuba"),
                listOf("Meshir", "Mechir", "Amshir"),
                listOf("Paremhat", "Phamenoth", "Baramhat"),
                listOf("Parmouti", "Pharmuthi", "Baramouda"),
                listOf("Pashons", "Pachons", "Bashans"),
                listOf("Paoni", "Payni", "Baounah"),
                listOf("Epip", "Epiphi", "Abib"),
                listOf("Mesori", "Mesore", "Misra"),
                listOf("PiKogiEnavot", "Nasie", "Epagomenai"),
            ),
        )

        /** Epoch: fixed day 2796, Julian 8-08-29. */
        val ETHIOPIC: CopticCalendar = CopticCalendar(
            epoch = 2796,
            names = listOf(
                listOf("Meskerem", "Maskaram"),
                listOf("Tikimt", "Tekemt", "Teqemt"),
                listOf("Hidar", "Hedar", "Hedare"),
                listOf("Tahsas", "Tahisas"),
                listOf("Tir", "Terr", "Ter"),
                listOf("Yekatit", "Yakatit"),
                listOf("Megabit", "Maggabit"),
                listOf("Miyazya", "Miazia", "Miyaziya"),
                listOf("Ginbot", "Genbot"),
                listOf("Sene", "Sane"),
                listOf("Hamle", "Hamale"),
                listOf("Nehase", "Nehasse", "Nahase"),
                listOf("Pagume", "Pagumen", "Paguemen"),
            ),
        )
    }
}
