/*
 * Checks that a later negated rule removes what an earlier rule adds: WD followed by !Fri leaves
 * Monday to Thursday.
 */
package com.example.cal.event

import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalDate
import kotlin.test.Test
import kotlin.test.assertEquals

class EventEngineTest {
    @Test
    fun laterNegativeRuleOverridesEarlierPositive() {
        val engine = EventEngine("x", listOf("WD", "!Fri"), LocalDate(2021, 12, 25))
        val dates = engine.occurrencesBetween(LocalDate(2023, 1, 1), LocalDate(2025, 12, 31))
        val monToThu = setOf(DayOfWeek.MONDAY, DayOfWeek.TUESDAY, DayOfWeek.WEDNESDAY, DayOfWeek.THURSDAY)
        val expected = generateSequence(LocalDate(2023, 1, 1)) { LocalDate.fromEpochDays(it.toEpochDays() + 1) }
            .takeWhile { it <= LocalDate(2025, 12, 31) }.filter { it.dayOfWeek in monToThu }.toSet()
        // 2023-01-01 is a Sunday and 2025-12-31 a Wednesday, so 156 whole weeks give 624 days,
        // plus 29-31 December 2025, making 627.
        assertEquals(627, expected.size)
        assertEquals(expected, dates)
        // Friday 2023-01-06 is removed and the weekend never matches, so the next date is Monday
        // the 9th.
        assertEquals(LocalDate(2023, 1, 9), engine.nextOccurrence(LocalDate(2023, 1, 6)))
        // Counting from the rule's start on Saturday 2021-12-25, 27 to 30 December are the first
        // four dates and 3 January is the fifth.
        assertEquals(LocalDate(2022, 1, 3), engine.nthOccurrence(5, LocalDate(2022, 12, 31)))
    }
}
