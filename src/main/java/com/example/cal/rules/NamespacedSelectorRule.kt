package com.example.cal.rules

import com.example.cal.AbstractRule
import com.example.cal.extensions.minusDays
import com.example.cal.extensions.plusDays
import kotlinx.datetime.LocalDate

/** Base for namespaced *selector* rules: each lists explicit occurrence dates,
 *  so finding adjacent occurrences and window listings are all derived from a single
 *  [resolveDates] implementation. */
abstract class NamespacedSelectorRule(ruleText: String, eventStartDate: LocalDate) :
    AbstractRule(ruleText, eventStartDate) {

    /** All occurrences in [[windowStart], [windowEnd]] (inclusive), in any order. */
    protected abstract fun resolveDates(windowStart: LocalDate, windowEnd: LocalDate): List<LocalDate>

    override fun occursOn(date: LocalDate?): Boolean {
        if (date == null || date < eventStartDate) return false
        // A one-day window, so resolveDates must include an occurrence that falls on the window's
        // own start and end date.
        return date in resolveDates(date, date)
    }

    override fun _nextOccurrence(previousDate: LocalDate?): LocalDate? {
        // Starts the day after previousDate so that date is never returned again, and never
        // before eventStartDate.
        val from = maxOf(previousDate?.plusDays(1) ?: eventStartDate, eventStartDate)
        // Scan a bounded window ahead.
        val to = from.plusDays(NEXT_OCCURRENCE_HORIZON_DAYS)
        // resolveDates may return dates in any order, so the earliest is picked. Returns null when
        // nothing falls within the horizon.
        return resolveDates(from, to).filter { it >= from }.minOrNull()
    }

    override fun _lastOccurrence(nextDate: LocalDate?): LocalDate? {
        nextDate ?: return null
        val to = nextDate.minusDays(1)
        val from = maxOf(nextDate.minusDays(NEXT_OCCURRENCE_HORIZON_DAYS), eventStartDate)
        if (from > to) return null
        return resolveDates(from, to).filter { it < nextDate }.maxOrNull()
    }

    override fun _occurrencesBetween(windowStartDate: LocalDate?, windowEndDate: LocalDate?): List<LocalDate>? {
        if (windowStartDate == null || windowEndDate == null) return null
        // Keeps only dates inside the inclusive window and not before eventStartDate, whatever
        // resolveDates returns.
        return resolveDates(windowStartDate, windowEndDate).filter { it in windowStartDate..windowEndDate && it >= eventStartDate }
    }

    private companion object {
        // About five years; bounds the search for a single adjacent occurrence.
        const val NEXT_OCCURRENCE_HORIZON_DAYS = 1830L
    }
}
