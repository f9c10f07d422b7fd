/*
 * Checks that rule strings parsed by RuleFactory expand to the expected dates, English sentences
 * and validity verdicts. Most tests pass Case values to check, which parses each rule against its
 * own start date, asks for the occurrences inside the case's window and compares them as ISO
 * strings, using the rule text as the failure message. Other tests call the factory directly to
 * cover rejected intervals, empty searches, natural-language output and structural checks.
 * Holidays supplies tag dates to the category rule here and is reused by RuleFaultsTest.
 */
package com.example.cal.rules

import com.example.cal.CategoryDateProvider
import com.example.cal.RuleFactory
import com.example.cal.WeekConfig
import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalDate
import org.junit.jupiter.api.Timeout
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Rule text to dates through [RuleFactory], one test per rule family. */
class RuleFactoryTest {

    /** Rule, start date, window and the dates expected in it. */
    private class Case(val rule: String, val from: String, val to: String, val start: String, vararg val dates: String)

    /**
     * The provider goes to every case in the call; the default null builds rules with no category
     * source, and only the category test passes one.
     */
    private fun check(vararg cases: Case, provider: CategoryDateProvider? = null) {
        for (c in cases) {
            // assertNotNull both fails when the factory returns null for the text and narrows the
            // type, so a rule that does not parse fails here instead of as a date mismatch.
            val rule = assertNotNull(RuleFactory.getRuleForString(c.rule, LocalDate.parse(c.start), categoryDateProvider = provider), c.rule)
            // A null from occurrencesBetween stays null and so never equals the expected list,
            // even when that list is empty.
            val got = rule.occurrencesBetween(LocalDate.parse(c.from), LocalDate.parse(c.to))?.map { it.toString() }
            assertEquals(c.dates.toList(), got, c.rule)
        }
    }

    /**
     * A trailing number is an interval and a leading one an ordinal within the month: Wed2 from a
     * Friday start gives every other Wednesday, 2Tue the second Tuesday of each month, -1Fri2 the
     * last Friday of every second month, and 1WD the first weekday of each month.
     */
    @Test
    fun weekdayRules() = check(
        Case("Mon", "2024-01-01", "2024-01-31", "2024-01-01", "2024-01-01", "2024-01-08", "2024-01-15", "2024-01-22", "2024-01-29"),
        Case("Wed2", "2021-01-01", "2021-02-28", "2021-01-01", "2021-01-06", "2021-01-20", "2021-02-03", "2021-02-17"),
        Case("2Tue", "2024-01-01", "2024-03-31", "2024-01-01", "2024-01-09", "2024-02-13", "2024-03-12"),
        Case("-1Fri2", "2024-01-01", "2024-05-31", "2024-01-01", "2024-01-26", "2024-03-29", "2024-05-31"),
        Case("1WD", "2024-01-01", "2024-03-31", "2024-01-01", "2024-01-01", "2024-02-01", "2024-03-01"),
    )

    /**
     * -1Month is each month's last day, so a leap February ends on the 29th; CLAMP pulls day 31
     * back to a short month's end, NEXT moves a missing 29 February to 1 March, and 25Dec2 counts
     * its two-year step from the start year.
     */
    @Test
    fun monthDayRules() = check(
        Case("-1Month", "2024-01-01", "2024-04-30", "2024-01-01", "2024-01-31", "2024-02-29", "2024-03-31", "2024-04-30"),
        Case("31Month(CLAMP)", "2024-01-01", "2024-06-30", "2024-01-01",
            "2024-01-31", "2024-02-29", "2024-03-31", "2024-04-30", "2024-05-31", "2024-06-30"),
        Case("25Dec2", "2020-01-01", "2025-12-31", "2020-12-23", "2020-12-25", "2022-12-25", "2024-12-25"),
        Case("29Feb(NEXT)", "2023-01-01", "2025-12-31", "2023-01-01", "2023-03-01", "2024-02-29", "2025-03-01"),
    )

    /**
     * With a February start, -1Fri2 lands in February, April and June instead of the January-based
     * months above, so the interval's phase comes from the start month.
     */
    @Test
    fun monthIntervalsCountFromTheStartMonth() = check(
        Case("-1Fri2", "2024-02-01", "2024-06-30", "2024-02-01", "2024-02-23", "2024-04-26", "2024-06-28"),
        Case("1WD2", "2024-02-01", "2024-06-30", "2024-02-01", "2024-02-01", "2024-04-01", "2024-06-03"),
    )

    @Test
    fun negativeDayOfYearSpillsBackFromTheNextYear() {
        // Counting back from the year after 2024: day -1 is 31 December 2025, -365 is 1 January
        // 2025, -366 is 31 December 2024, so -370 is 27 December 2024.
        check(Case("-370Year(NEXT)", "2024-01-01", "2024-12-31", "2024-01-01", "2024-12-27"))
        // The same date is checked through occursOn and lastOccurrence so that all three queries
        // agree.
        val rule = assertNotNull(RuleFactory.getRuleForString("-370Year(NEXT)", LocalDate(2024, 1, 1)))
        assertTrue(rule.occursOn(LocalDate(2024, 12, 27)))
        assertEquals(LocalDate(2024, 12, 27), rule.lastOccurrence(LocalDate(2024, 12, 31))?.date)
    }

    @Test
    fun zeroIntervalsAreRejected() {
        val start = LocalDate(2024, 1, 1)
        // A zero interval makes the factory return null for the day-of-year and weekday-ordinal
        // forms, while the WD and Month forms throw IllegalArgumentException instead.
        for (text in listOf("25Dec0", "2Mon0")) assertNull(RuleFactory.getRuleForString(text, start), text)
        for (text in listOf("2WD0", "15Month0")) assertFailsWith<IllegalArgumentException>(text) { RuleFactory.getRuleForString(text, start) }
    }

    /**
     * The timeout runs the test on a separate thread, so a search that never ends fails after 20
     * seconds instead of hanging the suite.
     */
    @Test
    @Timeout(value = 20, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    fun ordinalsNoMonthHoldsGiveNoDate() {
        val start = LocalDate(2024, 1, 1)
        // Ordinal 0 matches no weekday in any month, so nextOccurrence must give null.
        assertNull(assertNotNull(RuleFactory.getRuleForString("0WD", start)).nextOccurrence(start))
        // Declaring all seven days as weekdays leaves no weekend day, so 1WE yields an empty list
        // rather than null.
        val allWeekdays = WeekConfig(weekdays = DayOfWeek.entries.toSet())
        assertEquals(emptyList(), RuleFactory.getRuleForString("1WE", start, allWeekdays)?.occurrencesBetween(start, LocalDate(2024, 1, 31)))
    }

    /**
     * Monthly from 31 January keeps month ends by clamping, and Yearly from 29 February lands only
     * in leap years.
     */
    @Test
    fun intervalRules() = check(
        Case("Monthly", "2024-01-01", "2024-05-31", "2024-01-31", "2024-01-31", "2024-02-29", "2024-03-31", "2024-04-30", "2024-05-31"),
        Case("Yearly", "2024-01-01", "2032-12-31", "2024-02-29", "2024-02-29", "2028-02-29", "2032-02-29"),
    )

    /**
     * ~>= moves to the next weekday when 25 December is a weekend; __&__ intersects rules; __OF__
     * picks a position inside a period; braces join rules between inclusive STARTS_ON and ENDS_ON
     * bounds; __AFTER__ is strictly after, so a Monday 25 December gives the next Monday.
     */
    @Test
    fun compositeRules() = check(
        Case("WD~>=25Dec", "2020-01-01", "2022-12-31", "2020-01-01", "2020-12-25", "2021-12-27", "2022-12-26"),
        Case("Fri__&__13Month", "2024-01-01", "2025-12-31", "2024-01-01", "2024-09-13", "2024-12-13", "2025-06-13"),
        Case("-1__Fri__OF__MONTH", "2024-01-01", "2024-03-31", "2024-01-01", "2024-01-26", "2024-02-23", "2024-03-29"),
        Case("4__Thu__OF__Nov", "2024-01-01", "2025-12-31", "2024-01-01", "2024-11-28", "2025-11-27"),
        Case("Mon__OF__WEEK12", "2024-01-01", "2025-12-31", "2024-01-01", "2024-03-18", "2025-03-17"),
        Case("{Mon, Wed, STARTS_ON(2024-01-10), ENDS_ON(2024-01-24)}", "2024-01-01", "2024-01-31", "2024-01-01",
            "2024-01-10", "2024-01-15", "2024-01-17", "2024-01-22", "2024-01-24"),
        Case("Fri__OF__Lent", "2024-01-01", "2024-12-31", "2024-01-01",
            "2024-02-16", "2024-02-23", "2024-03-01", "2024-03-08", "2024-03-15", "2024-03-22", "2024-03-29"),
        Case("Mon__AFTER__25Dec", "2023-01-01", "2025-12-31", "2023-01-01", "2024-01-01", "2024-12-30", "2025-12-29"),
    )

    /**
     * The provider is asked only for the window, so the January holiday falls outside it and only
     * the two December dates return.
     */
    @Test
    fun categoryRulesAskTheCallersProvider() = check(
        Case("Tag(Holiday)", "2024-12-01", "2024-12-31", "2024-01-01", "2024-12-25", "2024-12-26"),
        provider = Holidays,
    )

    @Test
    fun naturalLanguage() {
        // Each rule is rendered against the same start date and compared word for word, so ordinal
        // suffixes, "to last" for negative days and anchor names must match exactly.
        for ((rule, sentence) in listOf(
            "Weekly2" to "every 2 weeks",
            "111Year" to "the 111th day of the year, every year",
            "-2Dec" to "the 2nd to last day of December, every year",
            "WD~>=25Dec" to "the first weekday on or after December 25th",
            "!WE~<1Jan" to "the last non-weekend day before January 1st",
            "Mon~=25Dec" to "the nearest Monday to December 25th",
            "Sat__AFTER__Easter" to "the first Saturday after Easter Sunday",
            "Easter-P2Day" to "2 days before Easter Sunday",
            "2__WD__OF__MONTH(Easter)" to "the 2nd weekday of the month of Easter Sunday",
            "1__Sun__OF__Advent" to "the 1st Sunday of Advent",
        )) assertEquals(sentence, RuleFactory.toNaturalLanguage(rule, LocalDate(2024, 1, 1)), rule)
    }

    @Test
    fun structuralValidation() {
        // A parameter list on Sun is rejected, while a negated Sunrise is accepted.
        assertFalse(RuleFactory.isStructurallyValid("Sun(99, RISING)"))
        assertTrue(RuleFactory.isStructurallyValid("!Sunrise"))
    }

    /** A caller's provider with a holiday on 1 January 2024 and two in December 2024. */
    internal object Holidays : CategoryDateProvider {
        /**
         * Only the Holiday tag has dates, and the January date lets a window exclude one of them.
         */
        private val dates = listOf(LocalDate(2024, 1, 1), LocalDate(2024, 12, 25), LocalDate(2024, 12, 26))
        /**
         * The range check is inclusive, so dates on either window end are returned.
         */
        override fun getDatesForTag(tag: String, windowStart: LocalDate, windowEnd: LocalDate) =
            if (tag == "Holiday") dates.filter { it in windowStart..windowEnd } else emptyList()
        override fun getDatesForCategory(category: String) = emptyList<LocalDate>()
        override fun getDatesForMember(category: String, member: String) = emptyList<LocalDate>()
        override fun getDatesForEvent(event: String, windowStart: LocalDate, windowEnd: LocalDate) = emptyList<LocalDate>()
        override fun getDatesForFeed(feed: String) = emptyList<LocalDate>()
    }
}
