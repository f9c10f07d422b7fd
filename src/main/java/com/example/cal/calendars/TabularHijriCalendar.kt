/*
 * Computes Hijri years and months arithmetically, with two instances that differ only in the fixed
 * day number used as the epoch. yearOf makes an estimate and lets yearContaining settle it using
 * yearStart. monthsOf passes month lengths to monthsFrom, starting at that same yearStart.
 */
package com.example.cal.calendars

import kotlinx.datetime.LocalDate

/**
 * The tabular Hijri: fixed 30-year cycles, with a civil and an astronomical epoch.
 */
class TabularHijriCalendar private constructor(
    private val epoch: Int,
) : CalendarSystem {
    override val monthNames: Map<String, MonthLabel> = HIJRI_MONTH_NAMES

    /**
     * Year 2 gives (14+22) mod 30 = 6, so it is leap; year 1 gives 25, so it is not.
     */
    fun isLeap(year: Int): Boolean =
        (14 + 11 * year).mod(30) < 11

    override fun yearOf(date: LocalDate): Int {
        // Estimate the Hijri year by dividing days-since-epoch by the mean
        // year length, then walk to the enclosing year.
        val fixed = FixedDay.of(date)
        // 10631 days make 30 years, so a date 10631 days past the epoch estimates year 31.
        val estimate = (30L * (fixed - epoch)).floorDiv(10631L).toInt() + 1
        return yearContaining(fixed, estimate, ::yearStart)
    }

    private fun yearStart(year: Int): Int =
        epoch + (year - 1) * 354 + (3 + 11 * year).floorDiv(30)

    override fun monthsOf(year: Int): List<CalendarMonth> {
        val lengths =
            (1..12).map { number ->
                val length =
                    when {
                        // Odd months have 30 days and even months 29, with month 12 gaining a day
                        // in leap years, giving 354 or 355 days.
                        number % 2 == 1 -> 30
                        number == 12 && isLeap(year) -> 30
                        else -> 29
                    }
                MonthLabel(number) to length
            }
        return monthsFrom(year, yearStart(year), lengths)
    }

    companion object {
        val CIVIL = TabularHijriCalendar(227015)
        val ASTRONOMICAL = TabularHijriCalendar(227014)
    }
}

val HIJRI_MONTH_NAMES: Map<String, MonthLabel> =
    listOf(
        "Muharram",
        "Safar",
        "RabiAlAwwal",
        "RabiAlThani",
        "JumadaAlUla",
        "JumadaAlAkhira",
        "Rajab",
        "Shaban",
        "Ramadan",
        "Shawwal",
        "DhuAlQada",
        "DhuAlHijja",
    ).mapIndexed { index, name -> name to MonthLabel(index + 1) }.toMap()
