/*
 * Checks each calendar's conversion of known dates to a year, month label and day, the calendar
 * rules RuleFactory builds from text, and where the Nepal table ends. assertDate compares against
 * dateOf. dates builds a rule, fails if RuleFactory returns null, and lists its dates in a window
 * as ISO strings, over 2024-2025 by default.
 */
package com.example.cal.calendars

import com.example.cal.RuleClock
import com.example.cal.RuleFactory
import com.example.cal.event.EventEngine
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull

/** Conversions of each calendar system, and calendar rules read through [RuleFactory]. */
class CalendarsTest {

    /** [iso] is day [day] of month [label] of [year] in [calendar]. */
    private fun assertDate(calendar: CalendarSystem, iso: String, year: Int, label: MonthLabel, day: Int) =
        assertEquals(CalendarDate(year, label, day), calendar.dateOf(LocalDate.parse(iso)), iso)

    /** The dates [rule], started at [start], gives in [from]..[to]. */
    private fun dates(rule: String, from: String = "2024-01-01", to: String = "2025-12-31", start: String = from) =
        assertNotNull(RuleFactory.getRuleForString(rule, LocalDate.parse(start)), rule)
            .occurrencesBetween(LocalDate.parse(from), LocalDate.parse(to))?.map { it.toString() }

    @Test
    fun hebrew() = assertDate(HebrewCalendar, "2024-03-11", 5784, MonthLabel(6), 1)

    @Test
    fun persian() = assertDate(PersianCalendar, "2024-03-20", 1403, MonthLabel(1), 1)

    @Test
    fun julian() = assertDate(JulianCalendar, "2024-01-07", 2023, MonthLabel(12), 25)

    @Test
    fun copticAndEthiopic() {
        // Coptic and Ethiopic share a new year's day and differ only in the year number.
        assertDate(CopticCalendar.COPTIC, "2024-09-11", 1741, MonthLabel(1), 1)
        assertDate(CopticCalendar.ETHIOPIC, "2024-09-11", 2017, MonthLabel(1), 1)
    }

    @Test
    fun hijri() {
        assertDate(UmmAlQuraCalendar, "2024-03-11", 1445, MonthLabel(9), 1)
        // Umm al-Qura and the civil tabular calendar agree on 1 Ramadan 1445.
        assertDate(TabularHijriCalendar.CIVIL, "2024-03-11", 1445, MonthLabel(9), 1)
    }

    @Test
    fun badi() = assertDate(BadiCalendar, "2024-03-20", 181, MonthLabel(1), 1)

    @Test
    fun zoroastrian() = assertDate(ZoroastrianCalendar.SHAHANSHAHI, "2024-08-15", 1394, MonthLabel(1), 1)

    @Test
    fun thai() = assertDate(ThaiLunarCalendar, "2024-05-22", 1386, MonthLabel(6), 15)

    /**
     * Myanmar numbers the same day as Thai as year 1386 with a different month number.
     */
    @Test
    fun myanmar() = assertDate(MyanmarCalendar, "2024-05-22", 1386, MonthLabel(2), 15)

    @Test
    fun myanmarEraExceptions() {
        // 1263 is a big watat year and 1264 a common one by era 2.0's exceptions; 813 has a full-moon correction of era 1.2.
        assertDate(MyanmarCalendar, "1901-06-16", 1263, MonthLabel(4, leap = true), 1)
        assertDate(MyanmarCalendar, "1902-05-07", 1264, MonthLabel(2), 1)
        assertDate(MyanmarCalendar, "1452-04-08", 814, MonthLabel(1), 11)
    }

    @Test
    fun tamil() = assertDate(SankrantiCalendar.TAMIL, "2024-01-15", 2023, MonthLabel(10), 1)

    @Test
    fun nepal() {
        assertDate(NepalCalendar, "2024-04-13", 2081, MonthLabel(1), 1)
        assertDate(NepalCalendar, "2024-03-11", 2080, MonthLabel(11), 28)
        // Nepal's new year moves, falling on 13 April in 2024 and on 14 April in 2025.
        assertDate(NepalCalendar, "2025-04-14", 2082, MonthLabel(1), 1)
    }

    @Test
    fun nepalRulesStopAtTheTableEnd() {
        // The monthly series ends with 2034-03-15, although the window runs to the end of 2035.
        assertEquals(listOf("2033-06-15", "2033-07-16", "2033-08-17", "2033-09-17", "2033-10-17", "2033-11-16",
            "2033-12-16", "2034-01-14", "2034-02-13", "2034-03-15"), dates("Bikrami(1Month, NEPAL)", "2033-06-01", "2035-12-31"))
        // A yearly rule gives only its start date in this window.
        assertEquals(listOf("2033-06-01"), dates("Bikrami(Yearly, NEPAL)", "2033-06-01", "2035-12-31"))
        fun engine(rule: String, start: String) = EventEngine("n", listOf(rule), LocalDate.parse(start))
        // No fifth Friday of a month is found after 2034-03-20, and the year form below finds none
        // either.
        assertNull(engine("Bikrami(5__Fri__OF__MONTH, NEPAL)", "2033-06-01").nextOccurrence(LocalDate(2034, 3, 20)))
        assertNull(engine("Bikrami(1__Fri__OF__YEAR, NEPAL)", "2032-01-01").nextOccurrence(LocalDate(2034, 3, 20)))
        // One year after 1 Baisakh gives only 2033-04-14 across 2033-2035.
        assertEquals(setOf(LocalDate(2033, 4, 14)), engine("Bikrami(1Baisakh+P1Year, NEPAL)", "2032-01-01").occurrencesBetween(LocalDate(2033, 1, 1), LocalDate(2035, 12, 31)))
        val shifted = engine("Bikrami(15Month+P2Month, NEPAL)", "2033-06-01")
        // Shifting each 15th by two months still gives 2034-03-29, but nothing after 2034-03-30.
        assertEquals(LocalDate(2034, 3, 29), shifted.nextOccurrence(LocalDate(2034, 3, 20)))
        assertNull(shifted.nextOccurrence(LocalDate(2034, 3, 30)))
        // Moving month starts back by one month gives three dates from December 2033 to February
        // 2034; the set is sorted so it can be compared as a list.
        assertEquals(listOf(LocalDate(2033, 12, 16), LocalDate(2034, 1, 14), LocalDate(2034, 2, 13)),
            engine("Bikrami(1Month-P1Month, NEPAL)", "2033-06-01").occurrencesBetween(LocalDate(2033, 12, 1), LocalDate(2035, 12, 31)).sorted())
    }

    @Test
    fun chineseKoreanVietnamese() {
        // All three forms start 2024 on 2024-02-10.
        for (calendar in listOf(LunisolarCalendar.CHINESE, LunisolarCalendar.KOREAN, LunisolarCalendar.VIETNAMESE)) {
            assertDate(calendar, "2024-02-10", 2024, MonthLabel(1), 1)
        }
        assertDate(LunisolarCalendar.KOREAN, "2024-09-17", 2024, MonthLabel(8), 15)
        // The new moon of 2007-02-17 16:14 UT falls on the 17th at UTC+7 but on the 18th at UTC+8.
        assertDate(LunisolarCalendar.VIETNAMESE, "2007-02-17", 2007, MonthLabel(1), 1)
        // In UTC+8 the same day is still day 30 of month 12 of 2006.
        assertDate(LunisolarCalendar.CHINESE, "2007-02-17", 2006, MonthLabel(12), 30)
    }

    @Test
    fun leapMonths() {
        assertDate(HebrewCalendar, "2024-02-10", 5784, MonthLabel(5, leap = true), 1)
        // The Hebrew leap month 5 runs for 30 days, from 2024-02-10 to 2024-03-10.
        assertDate(HebrewCalendar, "2024-03-10", 5784, MonthLabel(5, leap = true), 30)
        assertDate(LunisolarCalendar.CHINESE, "2023-03-22", 2023, MonthLabel(2, leap = true), 1)
        assertDate(LunisolarCalendar.CHINESE, "2025-07-25", 2025, MonthLabel(6, leap = true), 1)
        // 2025 holds a leap month 6, so it has 13 months.
        assertEquals(13, LunisolarCalendar.CHINESE.monthsOf(2025).size)
    }

    @Test
    fun dateRules() {
        // Each rule's two dates across 2024-2025.
        mapOf(
            "Hebrew(15Nisan)" to listOf("2024-04-23", "2025-04-13"),
            "Hijri(1Ramadan)" to listOf("2024-03-11", "2025-03-01"),
            "Persian(1Farvardin)" to listOf("2024-03-20", "2025-03-21"),
            "Julian(25Dec)" to listOf("2024-01-07", "2025-01-07"),
            "Bahai(1Baha)" to listOf("2024-03-20", "2025-03-20"),
            "Zoroastrian(1Farvardin, FASLI)" to listOf("2024-03-21", "2025-03-21"),
            "Thai(15SixthMonth, WAXING)" to listOf("2024-05-22", "2025-05-11"),
            "Bikrami(1Baisakh, NEPAL)" to listOf("2024-04-13", "2025-04-14"),
            "Chinese(1FirstMonth)" to listOf("2024-02-10", "2025-01-29"),
        ).forEach { (rule, expected) -> assertEquals(expected, dates(rule), rule) }
    }

    @Test
    fun dayOfMonthRule() =
        assertEquals(listOf("2024-01-10", "2024-02-09", "2024-03-10"), dates("Hebrew(-1Month)", to = "2024-03-31"))

    @Test
    fun intervalRule() {
        // A yearly Hijri rule from 1 Ramadan 1445 falls 10 to 11 days earlier in each Gregorian
        // year.
        assertEquals(
            listOf("2024-03-11", "2025-03-01", "2026-02-18"),
            dates("Hijri(Yearly, CIVIL)", from = "2024-03-11", to = "2026-12-31"),
        )
        // Bikrami 2039 skips month 11, whose name the month numbered 10 carries.
        val ujjain = RuleClock(LocalTime(0, 0), TimeZone.of("Asia/Kolkata"), BikramiCalendar.UJJAIN)
        // The next yearly date after 1982-02-10 under the Ujjain clock is 1983-01-29.
        assertEquals(LocalDate(1983, 1, 29), EventEngine("y", listOf("Bikrami(Yearly, AMANTA)"), LocalDate(1980, 2, 1), clock = ujjain)
            .nextOccurrence(LocalDate(1982, 2, 10)))
    }

    @Test
    fun limitRule() {
        // LIMIT(Ramadan) keeps the days outside Ramadan, 1-10 March and 10-30 April 2024, so
        // Ramadan 1445 ran from 11 March to 9 April.
        val removed = (1..10).map { "2024-03-%02d".format(it) } + (10..30).map { "2024-04-%02d".format(it) }
        assertEquals(removed, dates("Hijri(LIMIT(Ramadan))", from = "2024-03-01", to = "2024-04-30"))
    }

    @Test
    fun monthTokenNotAMonth() {
        // Month, Year and the empty token all give null against the Chinese calendar's names.
        for (token in listOf("Month", "Year", "")) assertNull(MonthTokens.labelFor(token, LunisolarCalendar.CHINESE), token)
    }
}
