/*
 * Turns a recurrence rule string into one RRULE, using the rule's start date and the week
 * configuration. Each rule family's matcher is tried in a fixed order, and the first match hands
 * the text to a builder. Most builders parse the text again with the same family's REGEX, pulling
 * out days, months, ordinals and an optional interval. A builder returns null when the rule cannot
 * be expressed exactly, and the dispatcher returns null when no family matches. Shared helpers
 * turn day tokens into sets, order BYDAY entries by ISO day number, and build the "last of days
 * 28..N" pattern used for month days past the 28th.
 */
package com.example.cal.ics

import com.example.cal.WeekConfig
import com.example.cal.enums.DayCode
import com.example.cal.enums.MissingDayPolicy
import com.example.cal.enums.MonthCode
import com.example.cal.rules.ComplexMonthRule
import com.example.cal.rules.ComplexRule
import com.example.cal.rules.DailyRule
import com.example.cal.rules.DayMonthRule
import com.example.cal.rules.DayOfMonthRule
import com.example.cal.rules.DayOfWeekRule
import com.example.cal.rules.DaySetRule
import com.example.cal.rules.MonthlyRule
import com.example.cal.rules.NthDayRule
import com.example.cal.rules.OccurrenceRule
import com.example.cal.rules.OrdinalWeekdayWeekendRule
import com.example.cal.rules.WeekOfYearRule
import com.example.cal.rules.WeekdayWeekendRule
import com.example.cal.rules.Weekly
import com.example.cal.rules.YearlyRule
import com.example.cal.rules.utils.parseRuleIndices
import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalDate
import kotlinx.datetime.isoDayNumber

/**
 * Attempts to express a rule string as a single native RFC-5545 [IcsRRule].
 *
 * Rules that have no faithful RRULE equivalent return null.
 */
internal object NativeRRuleMapper {
    fun nativeRRuleFor(ruleText: String, startDate: LocalDate, weekConfig: WeekConfig): IcsRRule? {
        val wkst = weekConfig.weekStart
        // The first matching branch wins, so if two matchers accept the same text, the earlier
        // family decides its mapping.
        return when {
            DailyRule.matches(ruleText) -> IcsRRule(freq = IcsFrequency.DAILY, wkst = wkst)
            NthDayRule.matches(ruleText) -> everyNthDay(ruleText, wkst)
            Weekly.matches(ruleText) -> everyNthWeek(ruleText, wkst)
            MonthlyRule.matches(ruleText) -> everyNthMonth(ruleText, startDate, wkst)
            YearlyRule.matches(ruleText) -> everyNthYear(ruleText, startDate, wkst)
            DayOfWeekRule.matches(ruleText) -> weekday(ruleText, wkst)
            WeekdayWeekendRule.matches(ruleText) -> daySet(ruleText, weekConfig)
            DaySetRule.matches(ruleText) -> daySet(ruleText, weekConfig)
            OccurrenceRule.matches(ruleText) -> nthWeekdayOfMonth(ruleText, wkst)
            OrdinalWeekdayWeekendRule.matches(ruleText) -> nthWeekdayOrWeekendOfMonth(ruleText, weekConfig)
            DayOfMonthRule.matches(ruleText) -> dayOfMonth(ruleText, wkst)
            DayMonthRule.matches(ruleText) -> dayOfYear(ruleText, wkst)
            WeekOfYearRule.matches(ruleText) -> dayOfIsoWeek(ruleText, weekConfig)
            ComplexMonthRule.matches(ruleText) -> nthOfNamedMonth(ruleText, weekConfig)
            ComplexRule.matches(ruleText) -> nthOfPeriod(ruleText, weekConfig)
            else -> null
        }
    }

    /**
     * The !! relies on NthDayRule.matches having accepted this exact text. Group 1 is parsed with
     * toInt, so non-numeric text throws.
     */
    private fun everyNthDay(text: String, wkst: DayOfWeek): IcsRRule =
        NthDayRule.REGEX.matchEntire(text)!!
            .let { IcsRRule(freq = IcsFrequency.DAILY, interval = it.groupValues[1].toInt(), wkst = wkst) }

    private fun everyNthWeek(text: String, wkst: DayOfWeek): IcsRRule =
        Weekly.REGEX.matchEntire(text)!!
            .let { IcsRRule(freq = IcsFrequency.WEEKLY, interval = intervalOrOne(it.groupValues[1]), wkst = wkst) }

    private fun everyNthMonth(text: String, startDate: LocalDate, wkst: DayOfWeek): IcsRRule? =
        MonthlyRule.REGEX.matchEntire(text)!!.let { match ->
            val interval = intervalOrOne(match.groupValues[1])
            val day = startDate.dayOfMonth
            // Days 1–28 exist in every month, so a plain MONTHLY rule repeats on the start date's
            // day. Later days go through the clamp, so a start on the 31st still gives one date in
            // short months.
            if (day < FIRST_CLAMPABLE_DAY) {
                IcsRRule(freq = IcsFrequency.MONTHLY, interval = interval, wkst = wkst)
            } else {
                clampedMonthDay(freq = IcsFrequency.MONTHLY, day = day, interval = interval, wkst = wkst)
            }
        }

    private fun everyNthYear(text: String, startDate: LocalDate, wkst: DayOfWeek): IcsRRule =
        YearlyRule.REGEX.matchEntire(text)!!.let { match ->
            val interval = intervalOrOne(match.groupValues[1])
            // A February 29 start is pinned to BYMONTH=2 and BYMONTHDAY=29 with no clamp, so
            // occurrences only fall in years that have that date.
            if (startDate.monthNumber == 2 && startDate.dayOfMonth == FIRST_CLAMPABLE_DAY) {
                IcsRRule(
                    freq = IcsFrequency.YEARLY,
                    interval = interval,
                    byMonthDays = listOf(FIRST_CLAMPABLE_DAY),
                    byMonths = listOf(2),
                    wkst = wkst,
                )
            } else {
                // With no BYMONTH or BYMONTHDAY, month and day come from the start date.
                IcsRRule(freq = IcsFrequency.YEARLY, interval = interval, wkst = wkst)
            }
        }

    private fun weekday(text: String, wkst: DayOfWeek): IcsRRule =
        DayOfWeekRule.REGEX.matchEntire(text)!!.let { match ->
            val day = DayCode.valueOf(match.groupValues[1]).dayOfWeek
            val interval = intervalOrOne(match.groupValues[2])
            IcsRRule(freq = IcsFrequency.WEEKLY, interval = interval, byDay = listOf(ByDayEntry(ordinal = null, dayOfWeek = day)), wkst = wkst)
        }

    private fun daySet(text: String, weekConfig: WeekConfig): IcsRRule? {
        // daysFor returns null for an unknown token or an empty result, and that null is passed
        // on.
        val days = daysFor(text, weekConfig) ?: return null
        return IcsRRule(freq = IcsFrequency.WEEKLY, byDay = toByDay(days), wkst = weekConfig.weekStart)
    }

    private fun nthWeekdayOfMonth(text: String, wkst: DayOfWeek): IcsRRule? =
        OccurrenceRule.REGEX.matchEntire(text)!!.let { match ->
            if (match.groupValues[2].isNotEmpty()) return null
            val ordinal = match.groupValues[1].toInt()
            val day = DayCode.valueOf(match.groupValues[3]).dayOfWeek
            val interval = intervalOrOne(match.groupValues[4])
            IcsRRule(freq = IcsFrequency.MONTHLY, interval = interval, byDay = listOf(ByDayEntry(ordinal = ordinal, dayOfWeek = day)), wkst = wkst)
        }

    private fun nthWeekdayOrWeekendOfMonth(text: String, weekConfig: WeekConfig): IcsRRule =
        OrdinalWeekdayWeekendRule.REGEX.matchEntire(text)!!.let { match ->
            val ordinal = match.groupValues[1].toInt()
            // The !! assumes this regex group only captures tokens that daysFor accepts.
            val days = daysFor(match.groupValues[2], weekConfig)!!
            val interval = intervalOrOne(match.groupValues[3])
            // BYSETPOS picks from all matching days in the month. For example, ordinal 2 with
            // weekdays Monday–Friday gives the second weekday of each month.
            IcsRRule(freq = IcsFrequency.MONTHLY, interval = interval, byDay = toByDay(days), bySetPos = listOf(ordinal), wkst = weekConfig.weekStart)
        }

    private fun dayOfMonth(text: String, wkst: DayOfWeek): IcsRRule? =
        DayOfMonthRule.REGEX.matchEntire(text)!!.let { match ->
            monthDay(IcsFrequency.MONTHLY, match.groupValues[1].toInt(), intervalOrOne(match.groupValues[2]), MissingDayPolicy.fromSuffix(match.groupValues[3]), byMonths = emptyList(), wkst)
        }

    private fun dayOfYear(text: String, wkst: DayOfWeek): IcsRRule? =
        DayMonthRule.REGEX.matchEntire(text)!!.let { match ->
            monthDay(IcsFrequency.YEARLY, match.groupValues[1].toInt(), intervalOrOne(match.groupValues[3]), MissingDayPolicy.fromSuffix(match.groupValues[4]), listOf(MonthCode.valueOf(match.groupValues[2]).monthNumber), wkst)
        }

    private fun monthDay(
        freq: IcsFrequency,
        day: Int,
        interval: Int,
        policy: MissingDayPolicy,
        byMonths: List<Int>,
        wkst: DayOfWeek,
    ): IcsRRule? = when {
        // The NEXT policy is never mapped.
        policy == MissingDayPolicy.NEXT -> null
        // byMonths is copied over because clampedMonthDay builds its rule without one.
        policy == MissingDayPolicy.CLAMP && day >= FIRST_CLAMPABLE_DAY -> clampedMonthDay(freq, day, interval, wkst).copy(byMonths = byMonths)
        // CLAMP with a negative day is refused. A positive day below 29 falls through to a plain
        // BYMONTHDAY, because every month has it.
        policy == MissingDayPolicy.CLAMP && day < 0 -> null
        else -> IcsRRule(freq = freq, interval = interval, byMonthDays = listOf(day), byMonths = byMonths, wkst = wkst)
    }

    /**
     * For day 30, BYMONTHDAY is 28,29,30 and BYSETPOS=-1 keeps the last one that exists. That
     * gives 30 in April, 29 in a leap-year February and 28 otherwise.
     */
    private fun clampedMonthDay(freq: IcsFrequency, day: Int, interval: Int, wkst: DayOfWeek): IcsRRule =
        IcsRRule(freq = freq, interval = interval, byMonthDays = (SHORTEST_MONTH_LENGTH..day).toList(), bySetPos = listOf(-1), wkst = wkst)

    private fun dayOfIsoWeek(text: String, weekConfig: WeekConfig): IcsRRule? {
        // Destructuring needs at least two parts, so text without the separator throws. Anything
        // after a second separator is ignored.
        val (prefix, weekText) = text.split("__OF__WEEK")
        val days = daysFor(prefix, weekConfig) ?: return null
        val week = weekText.toInt()
        // Week 53 is refused. WKST is fixed to Monday because BYWEEKNO numbering depends on it,
        // whatever the configured week start.
        if (week == LAST_ISO_WEEK) return null
        return IcsRRule(freq = IcsFrequency.YEARLY, byDay = toByDay(days), byWeekNos = listOf(week), wkst = DayOfWeek.MONDAY)
    }

    private fun nthOfNamedMonth(text: String, weekConfig: WeekConfig): IcsRRule? =
        ComplexMonthRule.REGEX.matchEntire(text)!!.let { match ->
            val which = match.groupValues[1]
            val days = daysFor(match.groupValues[2], weekConfig) ?: return null
            val months = monthNumbers(match.groupValues[3])
            val interval = intervalOrOne(match.groupValues[4])
            val base = IcsRRule(freq = IcsFrequency.YEARLY, interval = interval, byMonths = months, wkst = weekConfig.weekStart)
            when {
                // "ALL" means every listed day in every listed month.
                which == "ALL" -> base.copy(byDay = toByDay(days))
                // An ordinal spread over several months is refused.
                months.size != 1 -> null
                else -> {
                    val index = which.toInt()
                    // One day becomes an ordinal BYDAY, such as 2MO. Several days instead count
                    // through their combined set with BYSETPOS.
                    if (days.size == 1) base.copy(byDay = listOf(ByDayEntry(ordinal = index, dayOfWeek = days.single())))
                    else base.copy(byDay = toByDay(days), bySetPos = listOf(index))
                }
            }
        }

    private fun nthOfPeriod(text: String, weekConfig: WeekConfig): IcsRRule? =
        ComplexRule.REGEX.matchEntire(text)!!.let { match ->
            val freq = when (match.groupValues[3]) {
                "WEEK" -> IcsFrequency.WEEKLY
                "MONTH" -> IcsFrequency.MONTHLY
                "YEAR" -> IcsFrequency.YEARLY
                else -> return null
            }
            val days = daysFor(match.groupValues[2], weekConfig) ?: return null
            // Any exception from parseRuleIndices is turned into null rather than passed on.
            val indices = runCatching { parseRuleIndices(match.groupValues[1], "ComplexRule") }.getOrNull() ?: return null
            IcsRRule(freq = freq, byDay = toByDay(days), bySetPos = indices, wkst = weekConfig.weekStart)
        }

    private fun daysFor(token: String, weekConfig: WeekConfig): Set<DayOfWeek>? {
        // Parentheses are optional. The dot-separated parts are merged, so "(MO.WE)" gives Monday
        // and Wednesday. The linked set drops duplicates such as a day named alongside "WD".
        val inner = if (token.startsWith("(") && token.endsWith(")")) token.substring(1, token.length - 1) else token
        val days = linkedSetOf<DayOfWeek>()
        for (part in inner.split(".")) {
            when (part) {
                "WD" -> days += weekConfig.weekdays
                "WE" -> days += weekConfig.weekendDays
                else -> {
                    // An unknown code, or a code with no dayOfWeek, makes the whole token
                    // unmappable.
                    val named = DayCode.entries.firstOrNull { it.name == part } ?: return null
                    days += named.dayOfWeek ?: return null
                }
            }
        }
        // An empty set is reported as null, so callers never build a BYDAY with no days.
        return days.takeIf { it.isNotEmpty() }
    }

    /**
     * Order is by ISO number, Monday 1 to Sunday 7, regardless of insertion order or the
     * configured week start.
     */
    private fun toByDay(days: Set<DayOfWeek>): List<ByDayEntry> =
        days.sortedBy { it.isoDayNumber }.map { ByDayEntry(ordinal = null, dayOfWeek = it) }

    /**
     * Surrounding parentheses are optional. An unknown month name throws from valueOf. The result
     * is sorted ascending.
     */
    private fun monthNumbers(spec: String): List<Int> =
        spec.removeSurrounding("(", ")").split(".").map { MonthCode.valueOf(it).monthNumber }.sorted()

    /**
     * Blank means an interval of 1. Other non-numeric text throws.
     */
    private fun intervalOrOne(value: String): Int = if (value.isBlank()) 1 else value.toInt()

    /**
     * 28 is the lower end of every clamp range, and 29 is the first day that some month lacks.
     */
    private const val SHORTEST_MONTH_LENGTH = 28
    private const val FIRST_CLAMPABLE_DAY = 29
    private const val LAST_ISO_WEEK = 53
}
