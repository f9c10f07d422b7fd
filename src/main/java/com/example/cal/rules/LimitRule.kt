/*
 * Acts as a negative rule that strikes out whole months: it parses a LIMIT(...) list of month
 * abbreviations, and each query method counts a date as an occurrence when isRemovedMonth says its
 * month is removed. A leading "!" on the text means the listed months are removed; otherwise every
 * unlisted month is removed. nextSearchFrom lets a caller jump past removed months to the next
 * allowed one, while ruleToNL describes the list in words.
 */
package com.example.cal.rules

import com.example.cal.AbstractRule
import com.example.cal.enums.MonthCode
import com.example.cal.extensions.atEndOfMonth
import com.example.cal.extensions.plusDays
import com.example.cal.rules.utils.fullName
import kotlinx.datetime.LocalDate

class LimitRule(
    ruleText: String?,
    eventStartDate: LocalDate,
) : AbstractRule(ruleText!!, eventStartDate) {
    companion object {
        private const val MONTH = "(?:Jan|Feb|Mar|Apr|May|Jun|Jul|Aug|Sep|Oct|Nov|Dec)"
        /**
         * Accepts one or more abbreviations joined by dots, such as LIMIT(Jan.Mar), with nothing
         * before or after the parentheses.
         */
        val REGEX = Regex("^LIMIT\\(($MONTH(?:\\.$MONTH)*)\\)$")
        fun matches(input: String): Boolean = REGEX.matches(input)
    }

    private val excludeListedMonths = ruleText!!.startsWith("!")
    /**
     * Sorted by month number so the description follows calendar order whatever order the text
     * used; a name outside MonthCode makes valueOf throw IllegalArgumentException.
     */
    private val listedMonthCodes =
        this.ruleText
            .removePrefix("LIMIT(")
            .removeSuffix(")")
            .split(".")
            .map { MonthCode.valueOf(it.trim()) }
            .sortedBy { it.monthNumber }
    /**
     * Set used for the membership test, so a month listed twice counts once.
     */
    private val listedMonthNumbers = listedMonthCodes.map { it.monthNumber }.toSet()

    override val isPositive: Boolean
        get() = false

    override fun occursOn(date: LocalDate?): Boolean {
        if (date == null) return false
        return isRemovedMonth(date.monthNumber)
    }

    override fun nextSearchFrom(rejected: LocalDate): LocalDate {
        // Starts on the first day of the next month, since the whole rejected month is removed.
        // With LIMIT(Jun), rejected 2024-03-10 checks 04-01 and 05-01, then returns 2024-06-01.
        var current = rejected.atEndOfMonth().plusDays(1)
        // At most 12 iterations (one per month) before hitting an allowed month.
        repeat(12) {
            if (!isRemovedMonth(current.monthNumber)) return current
            current = current.atEndOfMonth().plusDays(1)
        }
        // Reached only when all twelve months checked are removed; the date returned is then the
        // first of the month 13 months after the rejected one.
        return current
    }

    override fun ruleToNL(): String {
        val monthNames = joinMonthNames()
        return if (excludeListedMonths) {
            EXCLUDING + monthNames
        } else {
            LIMITED_TO + monthNames
        }
    }

    private fun joinMonthNames(): String =
        when (listedMonthCodes.size) {
            1 -> listedMonthCodes[0].fullName()
            2 -> listedMonthCodes[0].fullName() + " and " + listedMonthCodes[1].fullName()
            else ->
                listedMonthCodes.dropLast(1).joinToString(", ") { it.fullName() } +
                    ", and " + listedMonthCodes.last().fullName()
        }

    override fun _nextOccurrence(previousDate: LocalDate?): LocalDate? {
        requireNotNull(previousDate)
        // The day after previousDate counts if its month is removed; after that only first days of
        // later months are tried. With LIMIT(Jun), previous 2024-06-15 gives 06-16 (June allowed),
        // then returns 2024-07-01.
        var current = previousDate.plusDays(1)
        repeat(13) {
            if (isRemovedMonth(current.monthNumber)) return current
            current = current.atEndOfMonth().plusDays(1)
        }
        // Null after 13 months without a removed month, as when all twelve months are listed
        // without "!".
        return null
    }

    override fun _occurrencesBetween(
        windowStartDate: LocalDate?,
        windowEndDate: LocalDate?,
    ): List<LocalDate> {
        val start = requireNotNull(windowStartDate)
        val end = requireNotNull(windowEndDate)
        val output = mutableListOf<LocalDate>()
        // Walks month by month from the first of the start month, adding each day of removed
        // months clipped to the window; an end before the start yields an empty list.
        var monthStart = LocalDate(start.year, start.monthNumber, 1)
        while (monthStart <= end) {
            val monthEnd = monthStart.atEndOfMonth()
            if (isRemovedMonth(monthStart.monthNumber)) {
                var day = maxOf(monthStart, start)
                val dayEnd = minOf(monthEnd, end)
                while (day <= dayEnd) {
                    output += day
                    day = day.plusDays(1)
                }
            }
            monthStart = monthEnd.plusDays(1)
        }
        return output
    }

    private fun isRemovedMonth(monthNumber: Int): Boolean =
        if (excludeListedMonths) {
            monthNumber in listedMonthNumbers
        } else {
            monthNumber !in listedMonthNumbers
        }
}
