package com.example.cal.rules

import com.example.cal.RuleFactory
import com.example.cal.event.EventEngine
import kotlinx.datetime.LocalDate
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull

/** One test for each fault of the rule engine that compiled but gave wrong results. */
class RuleFaultsTest {
    private val jan1 = LocalDate(2024, 1, 1)

    private fun dates(rule: String, from: LocalDate, to: LocalDate, start: LocalDate = jan1) =
        assertNotNull(RuleFactory.getRuleForString(rule, start), rule).occurrencesBetween(from, to)?.map { it.toString() }

    @Test
    fun negatedRulesThatParseTheirTextBuild() {
        for (text in listOf("!Sunrise", "!Moonrise", "!Prayer(FAJR, ISLAM, MWL)", "!Easter", "!2024-03-07T04:10")) {
            val rule = assertNotNull(RuleFactory.clauseFor(text, jan1), text)
            assertFalse(rule.isPositive, text)
            EventEngine("x", listOf("Day", text), jan1)
        }
        val engine = EventEngine("x", listOf("Day", "!Easter"), LocalDate(2024, 3, 30))
        assertEquals(listOf("2024-03-30", "2024-04-01"), engine.occurrencesBetween(LocalDate(2024, 3, 30), LocalDate(2024, 4, 1)).map { it.toString() })
    }

    @Test
    fun negatedShiftRemovesItsDays() {
        assertFalse(assertNotNull(RuleFactory.getRuleForString("!Mon+P1Day", jan1)).isPositive)
        val engine = EventEngine("x", listOf("Day", "!Mon+P1Day"), jan1)
        assertEquals((1..7).filter { it != 2 }.map { LocalDate(2024, 1, it) }.toSet(), engine.occurrencesBetween(jan1, LocalDate(2024, 1, 7)))
    }

    @Test
    fun monthShiftKeepsClampedMonthEnds() {
        val rule = assertNotNull(RuleFactory.getRuleForString("2024-01-31+P1Month", jan1))
        assertEquals(listOf("2024-02-29"), rule.occurrencesBetween(LocalDate(2024, 2, 1), LocalDate(2024, 2, 29))?.map { it.toString() })
        assertEquals("2024-02-29", rule.nextOccurrence(LocalDate(2024, 2, 1)).toString())
    }

    @Test
    fun positionInPeriodStaysInsideTheWindow() {
        val start = LocalDate(2025, 1, 1)
        val rule = assertNotNull(RuleFactory.getRuleForString("2__WD__OF__MONTH", start))
        assertFalse(rule.occursOn(start))
        val engine = EventEngine("x", listOf("2__WD__OF__MONTH"), start)
        assertEquals(setOf(LocalDate(2025, 1, 2)), engine.occurrencesBetween(start, LocalDate(2025, 2, 1)))
    }

    @Test
    fun dailyStartsAtTheEventStart() {
        assertEquals(listOf("2024-01-03", "2024-01-04", "2024-01-05"), dates("Day", jan1, LocalDate(2024, 1, 5), LocalDate(2024, 1, 3)))
        assertEquals(LocalDate(2024, 1, 3), EventEngine("x", listOf("Day"), LocalDate(2024, 1, 3)).nextOccurrence(jan1))
    }
}
