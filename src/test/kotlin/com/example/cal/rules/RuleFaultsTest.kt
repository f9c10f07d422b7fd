/*
 * Pins down edge cases of rule parsing and evaluation, comparing RuleFactory rules alone with
 * EventEngine schedules that combine a base clause with negated ones. The dates helper parses a
 * rule against a start date, defaulting to jan1, and returns its occurrences in a window as
 * strings. The tests cover negation, shifts, start-date bounds, searches for positions in a
 * period, whitespace trimming, groups and sun times for an explicit place and clock.
 */
package com.example.cal.rules

import com.example.cal.GeoPoint
import com.example.cal.PositionRule
import com.example.cal.RuleClock
import com.example.cal.RuleFactory
import com.example.cal.event.EventEngine
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** One test for each fault of the rule engine that compiled but gave wrong results. */
class RuleFaultsTest {
    private val jan1 = LocalDate(2024, 1, 1)

    /**
     * The start defaults to jan1 but the window does not, so tests pass a later start to see
     * occurrences cut off before it.
     */
    private fun dates(rule: String, from: LocalDate, to: LocalDate, start: LocalDate = jan1) =
        assertNotNull(RuleFactory.getRuleForString(rule, start), rule).occurrencesBetween(from, to)?.map { it.toString() }

    @Test
    fun negatedRulesThatParseTheirTextBuild() {
        // Each negated text must parse to a clause whose isPositive is false and must also build
        // an engine without throwing.
        for (text in listOf("!Sunrise", "!Moonrise", "!Prayer(FAJR, ISLAM, MWL)", "!Easter", "!2024-03-07T04:10")) {
            val rule = assertNotNull(RuleFactory.clauseFor(text, jan1), text)
            assertFalse(rule.isPositive, text)
            EventEngine("x", listOf("Day", text), jan1)
        }
        // Easter Sunday 2024 lies inside this window, so removing it from the daily rule leaves
        // only the Saturday and the Monday.
        val engine = EventEngine("x", listOf("Day", "!Easter"), LocalDate(2024, 3, 30))
        assertEquals(listOf("2024-03-30", "2024-04-01"), engine.occurrencesBetween(LocalDate(2024, 3, 30), LocalDate(2024, 4, 1)).map { it.toString() })
    }

    @Test
    fun negatedShiftRemovesItsDays() {
        assertFalse(assertNotNull(RuleFactory.getRuleForString("!Mon+P1Day", jan1)).isPositive)
        val engine = EventEngine("x", listOf("Day", "!Mon+P1Day"), jan1)
        // The shift moves each Monday to the Tuesday, so only 2 January is removed from the daily
        // week.
        assertEquals((1..7).filter { it != 2 }.map { LocalDate(2024, 1, it) }.toSet(), engine.occurrencesBetween(jan1, LocalDate(2024, 1, 7)))
    }

    @Test
    fun monthShiftKeepsClampedMonthEnds() {
        // One month after 31 January clamps to 29 February in a leap year, and both queries must
        // return that clamped date.
        val rule = assertNotNull(RuleFactory.getRuleForString("2024-01-31+P1Month", jan1))
        assertEquals(listOf("2024-02-29"), rule.occurrencesBetween(LocalDate(2024, 2, 1), LocalDate(2024, 2, 29))?.map { it.toString() })
        assertEquals("2024-02-29", rule.nextOccurrence(LocalDate(2024, 2, 1)).toString())
    }

    @Test
    fun positionInPeriodStaysInsideTheWindow() {
        val start = LocalDate(2025, 1, 1)
        // The first day of the month is the first weekday, so it must not match, and the engine
        // returns only the second weekday, since February's second weekday lies past the window
        // end.
        val rule = assertNotNull(RuleFactory.getRuleForString("2__WD__OF__MONTH", start))
        assertFalse(rule.occursOn(start))
        val engine = EventEngine("x", listOf("2__WD__OF__MONTH"), start)
        assertEquals(setOf(LocalDate(2025, 1, 2)), engine.occurrencesBetween(start, LocalDate(2025, 2, 1)))
    }

    @Test
    fun dailyStartsAtTheEventStart() {
        // The window opens two days before the start, so Day begins at the start, and the engine's
        // next date after an earlier day is the start itself.
        assertEquals(listOf("2024-01-03", "2024-01-04", "2024-01-05"), dates("Day", jan1, LocalDate(2024, 1, 5), LocalDate(2024, 1, 3)))
        assertEquals(LocalDate(2024, 1, 3), EventEngine("x", listOf("Day"), LocalDate(2024, 1, 3)).nextOccurrence(jan1))
    }

    @Test
    fun rulesStartAtTheEventStart() {
        // Dates before the start never count, whichever query is used, including category dates
        // and the adjusted year-end date.
        assertEquals(listOf("2024-01-10", "2024-01-11", "2024-01-12"), dates("WD", jan1, LocalDate(2024, 1, 12), LocalDate(2024, 1, 10)))
        assertEquals(LocalDate(2024, 1, 15), EventEngine("x", listOf("Mon"), LocalDate(2024, 1, 10)).nextOccurrence(jan1))
        assertNull(assertNotNull(RuleFactory.getRuleForString("2Tue", LocalDate(2024, 2, 1))).lastOccurrence(LocalDate(2024, 2, 13)))
        assertFalse(assertNotNull(RuleFactory.getRuleForString("25Dec", LocalDate(2023, 1, 1))).occursOn(LocalDate(2022, 12, 25)))
        assertFalse(assertNotNull(RuleFactory.getRuleForString("15Month", LocalDate(2024, 1, 20))).occursOn(LocalDate(2024, 1, 15)))
        val tagged = EventEngine("x", listOf("Tag(Holiday)"), LocalDate(2024, 6, 1), categoryDateProvider = RuleFactoryTest.Holidays)
        assertEquals(setOf(LocalDate(2024, 12, 25), LocalDate(2024, 12, 26)), tagged.occurrencesBetween(jan1, LocalDate(2024, 12, 31)))
        // The candidate for 1 January 2024 is 29 December 2023, before the start, so only 31
        // December 2024 remains across both year ends.
        val adjusted = EventEngine("x", listOf("!WE~<1Jan"), jan1)
        assertEquals(setOf(LocalDate(2024, 12, 31)), adjusted.occurrencesBetween(LocalDate(2023, 12, 1), LocalDate(2025, 1, 31)))
        assertEquals(LocalDate(2024, 12, 31), adjusted.nextOccurrence(LocalDate(2023, 12, 1)))
    }

    @Test
    fun positionInPeriodLooksPastEmptyPeriods() {
        val rule = assertNotNull(RuleFactory.getRuleForString("5__Fri__OF__MONTH", jan1))
        // April 2024 has no fifth Friday, so the search from the end of March must skip it to
        // reach May.
        assertEquals(LocalDate(2024, 5, 31), rule.nextOccurrence(LocalDate(2024, 3, 29))?.date)
        // June and July 2024 lack a fifth Friday too, so the engine reaches August.
        assertEquals(LocalDate(2024, 8, 30), EventEngine("x", listOf("5__Fri__OF__MONTH"), jan1).nextOccurrence(LocalDate(2024, 6, 1)))
        // January 2030's second weekday falls before the 10 January start, so the next is Monday 4
        // February.
        assertEquals(LocalDate(2030, 2, 4), EventEngine("x", listOf("2__WD__OF__MONTH"), LocalDate(2030, 1, 10)).nextOccurrence(jan1))
        // With each day as its own period, the search must pass hundreds of empty periods to reach
        // 25 December.
        assertEquals(LocalDate(2024, 12, 25), RuleFactory.getRuleForString("1__25Dec__OF__DAY", jan1)?.nextOccurrence(LocalDate(2024, 1, 2))?.date)
    }

    @Test
    fun clausesAreReadWithoutTheirSpaces() {
        // Spaces around clauses are trimmed, so the weekend is still removed between the Friday
        // and the Monday.
        val engine = EventEngine("x", listOf(" Day ", " !WE"), jan1)
        assertEquals(setOf(LocalDate(2024, 1, 5), LocalDate(2024, 1, 8)), engine.occurrencesBetween(LocalDate(2024, 1, 5), LocalDate(2024, 1, 8)))
        assertTrue(RuleFactory.isStructurallyValidClause(" !WE "))
    }

    @Test
    fun groupGivesItsFirstOccurrence() {
        // nextOccurrence with null asks for the first occurrence, which is the group's start
        // bound, a Wednesday, not the rule start.
        assertEquals(LocalDate(2024, 1, 10), RuleFactory.getRuleForString("{Mon, Wed, STARTS_ON(2024-01-10)}", jan1)?.nextOccurrence(null)?.date)
    }

    @Test
    fun onlyNegativeRulesCanRemoveTheStart() {
        // With only a negated Friday and a Friday start, nothing remains, so there is no next
        // date.
        assertNull(EventEngine("x", listOf("!Fri"), LocalDate(2024, 1, 5)).nextOccurrence(jan1))
    }

    @Test
    fun explicitPlaceReachesSunTimes() {
        val day = LocalDate(2024, 6, 20)
        // The clock sets the time of day and zone for reading positions, and the place is passed
        // explicitly rather than taken from a default.
        val rule = RuleFactory.getRuleForString("Sunrise", day, clock = RuleClock(LocalTime(0, 0), TimeZone.of("Europe/London")), place = GeoPoint(51.5074, -0.1278))
        // The rule is cast to PositionRule to reach positionsBetween, which returns local
        // date-times for both ends of the inclusive range.
        assertEquals(listOf("2024-06-20T04:43", "2024-06-21T04:43"), (rule as PositionRule).positionsBetween(day, LocalDate(2024, 6, 21)).map { it.toString() })
    }
}
