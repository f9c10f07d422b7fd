/*
 * Converts a date to the number of whole weeks since the week holding 1970-01-01, with both dates
 * first passed through toStartOfWeek using the same weekStart, and converts week numbers or
 * weekdays back to dates.
 */
package com.example.cal.utils

import com.example.cal.extensions.isoDayNumber
import com.example.cal.extensions.plusDays
import com.example.cal.extensions.toStartOfWeek

import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalDate

class Week(
    date: LocalDate,
    private val weekStart: DayOfWeek = DayOfWeek.MONDAY  // 默认周一
) {
    var weeks: Int
    lateinit var epochDate:LocalDate
    private lateinit var startOfCurrentWeek: LocalDate
    init {
        epochDate = LocalDate(1970, 1, 1).toStartOfWeek(weekStart)
        startOfCurrentWeek = date.toStartOfWeek(weekStart)
        // The whole-day gap between the two week starts; dividing it by 7 truncates, so a 14-day
        // gap gives weeks = 2.
        val daysSinceEpochStartOfWeek = startOfCurrentWeek.toEpochDays() - epochDate.toEpochDays()
        weeks = (daysSinceEpochStartOfWeek / 7).toInt()
    }

    val weekNumber: Int
        get() = weeks

    /**
     * Builds the date weekNumber weeks after epochDate, so that init works weeks out again from
     * it.
     */
    constructor (weekNumber:Int,weekStart: DayOfWeek = DayOfWeek.MONDAY):this(
        LocalDate(1970,1,1).toStartOfWeek(weekStart).plusDays(weekNumber*7),
        weekStart
    )

     fun getDateFromWeek(weekNumber: Int):LocalDate{
        return epochDate.plusDays((weekNumber*7))
    }

     fun getDateFromDayOfWeek(dayOfWeek: DayOfWeek): LocalDate {
        val targetWeekday = dayOfWeek.isoDayNumber
        val weekStartWeekday = weekStart.isoDayNumber
        // Adding 7 keeps the dividend non-negative: with target 2 and start 5, (2-5+7)%7 gives an
        // offset of 4 days.
        val offset = (targetWeekday - weekStartWeekday + 7) % 7
        return startOfCurrentWeek.plusDays(offset)
    }

}
