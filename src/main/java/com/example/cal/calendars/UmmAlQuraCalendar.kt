package com.example.cal.calendars

import com.example.cal.extensions.plusDays
import com.example.cal.rules.utils.astronomy.MoonPosition
import com.example.cal.rules.utils.astronomy.SunEvents
import com.example.cal.rules.utils.moon.MoonPhaseInstants
import com.example.cal.rules.utils.moon.PrincipalPhase

import kotlin.time.Instant

import kotlinx.datetime.FixedOffsetTimeZone
import kotlinx.datetime.LocalDate
import kotlinx.datetime.UtcOffset
import kotlinx.datetime.toLocalDateTime

/**
 * The Umm al-Qura calendar, with months computed astronomically for Mecca.
 *
 * Each month begins on the day after the first evening, from the day of the
 * new moon on, at which the conjunction lies before sunset and the moon at
 * sunset stands above its setting altitude. The civil tabular Hijri calendar
 * supplies the starting point for finding each new moon.
 */
object UmmAlQuraCalendar : CalendarSystem {

    override val monthNames = HIJRI_MONTH_NAMES

    override fun monthsOf(year: Int): List<CalendarMonth> {
        computed[year]?.let { return it }
        // Thirteen starts are found so that month 12's length comes from the start of the next
        // year's first month.
        val starts = (0..12).map { monthStart(year, it + 1) }
        val months = (0 until 12).map {
            CalendarMonth(
                year,
                MonthLabel(it + 1),
                starts[it],
                (starts[it + 1].toEpochDays() - starts[it].toEpochDays()).toInt(),
            )
        }
        // Years already computed are kept for later calls.
        computed = computed + (year to months)
        return months
    }

    override fun yearOf(date: LocalDate): Int {
        var y = TabularHijriCalendar.CIVIL.yearOf(date)
        // The tabular year is only an estimate; step it until monthStart(y, 1) <= date <
        // monthStart(y + 1, 1).
        while (monthStart(y, 1) > date) y--
        while (monthStart(y + 1, 1) <= date) y++
        return y
    }

    private fun monthStart(year: Int, month: Int): LocalDate {
        // Month 13 maps to month 1 of the next tabular year: (13 - 1) / 12 = 1 and (13 - 1) % 12 =
        // 0.
        val approx = TabularHijriCalendar.CIVIL.monthsOf(year + (month - 1) / 12)[(month - 1) % 12].start
        val anchor = FixedDay.toInstantAtNoon(FixedDay.of(approx) - 1)   // noon on the day before the tabular start
        val newMoon = MoonPhaseInstants.instant(MoonPhaseInstants.lunationNear(anchor, PrincipalPhase.NEW), PrincipalPhase.NEW)
        // First evening, from the new moon's local date on, when the crescent is above its setting altitude.
        var evening = newMoon.toLocalDateTime(MECCA_TIME).date
        while (!monthEndsOn(evening, newMoon)) evening = evening.plusDays(1)
        return evening.plusDays(1)
    }

    private fun monthEndsOn(evening: LocalDate, newMoon: Instant): Boolean {
        // With no sunset on that date, the evening cannot end the month and the search moves to
        // the next day.
        val sunset = SunEvents.sunset(evening, MECCA_LATITUDE, MECCA_LONGITUDE) ?: return false
        if (newMoon >= sunset) return false   // conjunction not yet before sunset
        val (h, threshold) = MoonPosition.altitudeAndSettingAltitude(sunset, MECCA_LATITUDE, MECCA_LONGITUDE)
        return h > threshold
    }

    /**
     * The map is replaced, never mutated, so a reader always sees a whole map.
     */
    @Volatile
    private var computed: Map<Int, List<CalendarMonth>> = emptyMap()

    const val MECCA_LATITUDE = 21.4225
    const val MECCA_LONGITUDE = 39.8262
    private val MECCA_TIME = FixedOffsetTimeZone(UtcOffset(hours = 3))
}
