/*
 * Turns rule strings into AbstractRule objects, and separately checks whether a string is well
 * formed without building anything. Building starts at clauseFor, which strips manual dates and
 * tries a date-time literal. When the clock's place changes by date and the text needs a place, it
 * wraps the clause in a PlaceByDateRule; otherwise it goes to getRuleForString. getRuleForString
 * rewrites aliases, then tries composite forms (adjusted, time-of-day, intersection, time shift,
 * shift, AFTER, calendar) before a long ordered pattern list where the first match wins, and
 * composite rules call back into it for their parts. The isStructurallyValid family follows the
 * same order on text alone, with an allowTimes flag that turns false inside shifted, AFTER, span
 * and anchored parts. The object holds only constant regexes and tables, so there is no shared
 * mutable state.
 */
package com.example.cal

import com.example.cal.calendars.CalendarSystem
import com.example.cal.calendars.DayReckoning
import com.example.cal.calendars.ZoneReckoning
import com.example.cal.enums.MonthCode
import com.example.cal.extensions.minusDays
import com.example.cal.rules.AdjustedRule
import com.example.cal.rules.AdjustmentDirection
import com.example.cal.rules.AfterRule
import com.example.cal.rules.AnchoredPeriodRule
import com.example.cal.rules.BusyRule
import com.example.cal.rules.CalendarDateRule
import com.example.cal.rules.CalendarDayOfMonthRule
import com.example.cal.rules.CalendarIntervalRule
import com.example.cal.rules.CalendarLimitRule
import com.example.cal.rules.CalendarRule
import com.example.cal.rules.CategoryRule
import com.example.cal.rules.ComplexMonthRule
import com.example.cal.rules.ComplexRule
import com.example.cal.rules.ComplexWeekdayWeekendRule
import com.example.cal.rules.DailyRule
import com.example.cal.rules.DateTimeLiteralRule
import com.example.cal.rules.DayMonthRule
import com.example.cal.rules.DayOfMonthRule
import com.example.cal.rules.DayOfWeekRule
import com.example.cal.rules.DayOfYearRule
import com.example.cal.rules.DaySetRule
import com.example.cal.rules.DaylightRule
import com.example.cal.rules.EasterRule
import com.example.cal.rules.EventRule
import com.example.cal.rules.FeedRule
import com.example.cal.rules.GroupedRule
import com.example.cal.rules.IntersectionRule
import com.example.cal.rules.LimitRule
import com.example.cal.rules.MonthlyRule
import com.example.cal.rules.MoonRule
import com.example.cal.rules.MoonriseRule
import com.example.cal.rules.NakshatraRule
import com.example.cal.rules.NthDayRule
import com.example.cal.rules.OccurrenceRule
import com.example.cal.rules.OrdinalWeekdayWeekendRule
import com.example.cal.rules.PlaceByDateRule
import com.example.cal.rules.PrayerRule
import com.example.cal.rules.SankrantiRule
import com.example.cal.rules.ShiftedRule
import com.example.cal.rules.SingleDateRule
import com.example.cal.rules.SolarTermRule
import com.example.cal.rules.SpanPeriodRule
import com.example.cal.rules.SubDailyRule
import com.example.cal.rules.SunRule
import com.example.cal.rules.TagRule
import com.example.cal.rules.TimeShiftedRule
import com.example.cal.rules.TithiRule
import com.example.cal.rules.WeekOfYearRule
import com.example.cal.rules.WeekdayWeekendRule
import com.example.cal.rules.Weekly
import com.example.cal.rules.YearlyRule
import com.example.cal.rules.utils.BoundInstants
import com.example.cal.rules.utils.EndsAfter
import com.example.cal.rules.utils.EndsOn
import com.example.cal.rules.utils.GroupBounds
import com.example.cal.rules.utils.ManualDates
import com.example.cal.rules.utils.Parenthesised
import com.example.cal.rules.utils.splitTopLevel
import com.example.cal.rules.utils.StartsOn
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone

object RuleFactory {
    // Day words whose result depends on the observer's place.
    private val PLACED_DAY_WORD =
        Regex("""(?<![A-Za-z])(?<![A-Za-z@]\()(Tithi|Nakshatra|Bikrami)(?=\()""")
    // Sub-daily stamps, which do not follow the sun.
    private val SUB_DAILY_WORD = Regex("""(?<![A-Za-z])(Hourly|Minutely|Secondly)\d*(?![A-Za-z])""")
    /**
     * 1440; used as an exclusive bound on a summed time shift, so totals from -1439 to 1439
     * minutes, other than zero, pass.
     */
    private const val MINUTES_PER_DAY = 24 * 60

    // Names that resolve to another rule token.
    private val RULE_ALIASES = mapOf(
        "WORKDAY" to "Tag(Work)",
        "Dawn" to "Sunrise(CIVIL)",
        "Dusk" to "Sunset(CIVIL)",
    )

    // Ordinal month names such as "14FourthMonth" map to the matching MonthCode.
    internal val GREGORIAN_ORDINALS = listOf(
        "First", "Second", "Third", "Fourth", "Fifth", "Sixth",
        "Seventh", "Eighth", "Ninth", "Tenth", "Eleventh", "Twelfth"
    )
    /**
     * Group 1 is a day of up to two digits with an optional minus, group 2 the ordinal word, group
     * 3 trailing digits and group 4 an optional "(CLAMP)" or "(NEXT)". The ^ and $ anchors mean
     * surrounding spaces stop a match, e.g. "14FourthMonth" gives "14", "Fourth", "" and "".
     */
    private val ORDINAL_GREGORIAN_MONTH = Regex(
        "^(-?\\d{1,2})(${GREGORIAN_ORDINALS.joinToString("|")})Month(\\d*)((?:\\((?:CLAMP|NEXT)\\))?)$"
    )
    /**
     * Matches only a whole string of the form "@&@(" plus one or more characters other than ")"
     * plus ")", so any text after the closing parenthesis fails.
     */
    private val FREE_FORM_CATEGORY_REGEX = Regex("""^@&@\([^)]+\)$""")

    // Entry point for one clause: date-time literals first, then rules whose
    // place changes by date, then the general parser.
    fun clauseFor(
        rawInput: String,
        eventStartDate: LocalDate,
        weekConfig: WeekConfig = WeekConfig(),
        categoryDateProvider: CategoryDateProvider? = null,
        clock: RuleClock = RuleClock.DEFAULT,
    ): AbstractRule? {
        // Manual dates are stripped and the text trimmed before any matching. The literal test
        // ignores a leading "!", but the literal rule is built from text that still has it.
        val input = ManualDates.strip(rawInput).trim()
        if (DateTimeLiteralRule.matches(input.removePrefix("!"))) return DateTimeLiteralRule(input, eventStartDate)
        // Only this combination builds a per-date rule; a clock whose place is fixed, or text with
        // no sun time or placed day word, takes the single build below.
        if (clock.changesByDate && needsPlace(input)) {
            return placedByDate(input, eventStartDate, weekConfig, categoryDateProvider, clock)
        }
        // The trimmed text is passed on, because the anchored patterns do not match around spaces.
        return getRuleForString(input, eventStartDate, weekConfig, categoryDateProvider, clock)
    }

    // The rule is rebuilt per clock; a probe build first checks that it parses at all.
    private fun placedByDate(
        rawInput: String,
        eventStartDate: LocalDate,
        weekConfig: WeekConfig,
        categoryDateProvider: CategoryDateProvider?,
        clock: RuleClock,
    ): AbstractRule? {
        // The closure captures every argument except the clock, so PlaceByDateRule can rebuild the
        // same text for whatever clock a date needs.
        val build: (RuleClock) -> AbstractRule? = { placeClock ->
            getRuleForString(rawInput, eventStartDate, weekConfig, categoryDateProvider, placeClock)
        }
        // The probe keeps the clock's start time, zone and place and clears both per-date lookups.
        val probe = build(clock.copy(away = null, zoneOn = null)) ?: return null
        // A failed probe has already returned null, so a PlaceByDateRule is only made for text
        // that parses with both per-date lookups cleared. The probe is handed over together with
        // the original clock.
        return PlaceByDateRule(rawInput, eventStartDate, weekConfig, clock, build, probe)
    }

    /**
     * The literal test uses the stripped, trimmed and un-negated text. The fallback gets only the
     * trimmed text, because isStructurallyValid strips manual dates and the "!" itself.
     */
    fun isStructurallyValidClause(part: String): Boolean {
        val clause = ManualDates.strip(part).trim().removePrefix("!")
        return DateTimeLiteralRule.matches(clause) || isStructurallyValid(part.trim())
    }

    /**
     * The table alias is tried first, then the ordinal month form unless ordinalMonths is false;
     * the "!" is kept outside the replacement. For example "!Dawn" becomes "!Sunrise(CIVIL)", and
     * a token with no alias comes back exactly as given.
     */
    private fun aliasRuleToken(token: String, ordinalMonths: Boolean = true): String {
        val negated = token.startsWith("!")
        val bare = if (negated) token.substring(1) else token
        val replacement = RULE_ALIASES[bare]
            ?: (if (ordinalMonths) ordinalMonthAlias(bare) else null)
            ?: return token
        return if (negated) "!$replacement" else replacement
    }

    /**
     * For "14FourthMonth(CLAMP)" the index of "Fourth" is 3, so month is 4 and the result is "14"
     * plus MonthCode.entries[3].name plus "(CLAMP)". This relies on the first twelve MonthCode
     * entries following the order of GREGORIAN_ORDINALS.
     */
    private fun ordinalMonthAlias(token: String): String? {
        val match = ORDINAL_GREGORIAN_MONTH.matchEntire(token) ?: return null
        val month = GREGORIAN_ORDINALS.indexOf(match.groupValues[2]) + 1
        return match.groupValues[1] + MonthCode.entries[month - 1].name +
            match.groupValues[3] + match.groupValues[4]
    }

    /**
     * The public entry point allows time-of-day rules at the top level. Nested date-only positions
     * pass false further down.
     */
    fun isStructurallyValid(part: String): Boolean = isStructurallyValid(part, allowTimes = true)

    /**
     * The checks mirror the order of getRuleForString, but they only test text and never build a
     * rule. Aliases are resolved first, so "Dawn" is judged as the sun rule it stands for.
     */
    private fun isStructurallyValid(part: String, allowTimes: Boolean): Boolean {
        val rule = aliasRuleToken(ManualDates.strip(part))
        val body = if (rule.startsWith("!")) rule.substring(1) else rule
        // A parenthesised intersection is unwrapped and checked with the same flag. The outer "!"
        // has already been dropped from body, so a negated wrapper is judged like a plain one.
        Parenthesised.intersectionIn(body)?.let { return isStructurallyValid(it, allowTimes) }
        // Time-of-day rules are valid only where times are allowed.
        if (SubDailyRule.matches(body) || SunRule.matches(body) || MoonriseRule.matches(body) || PrayerRule.matches(body) || DaylightRule.matches(body)) return allowTimes
        // Intersections are checked before groups and time shifts, so an intersection of time
        // rules is judged operand by operand.
        if (isStructurallyValidIntersection(body, allowTimes)) return true
        // A group that names a time passes only where times are allowed, and only if its members
        // also pass the group check.
        if (GroupedRule.matches(body)) return (allowTimes || !namesTimes(body)) && isStructurallyValidGroup(body)
        // A time shift is never valid in a date-only position, whatever its contents.
        if (TimeShiftedRule.REGEX.matches(body)) return allowTimes && isStructurallyValidTimeShift(body)
        // Any other text naming a time is not valid.
        if (namesTimes(body)) return false
        // Date adjustments are accepted as soon as the pattern appears.
        if (AdjustedRule.REGEX.containsMatchIn(body)) return true
        // Shifted and AFTER parts must be date rules.
        ShiftedRule.REGEX.matchEntire(body)?.let { return isStructurallyValid(it.groupValues[1], allowTimes = false) }
        // AFTER needs a count of at least 1. Each leg is tried as written and then unbracketed,
        // the same fallback afterRuleSide uses when building.
        AfterRule.split(body)?.let { (count, inner, anchor) ->
            return count >= 1 && listOf(inner, anchor).all { leg ->
                isStructurallyValid(leg, allowTimes = false) || isStructurallyValid(AfterRule.unbracketed(leg), allowTimes = false)
            }
        }
        // The span's inner rule must be a date rule; see isStructurallyValidSpanPeriod.
        if (SpanPeriodRule.matches(body)) return isStructurallyValidSpanPeriod(body)
        if (AnchoredPeriodRule.matches(body)) return isStructurallyValidAnchoredPeriod(body)
        // For these patterns a match alone is enough; their contents are checked only when the
        // rule is built.
        if (DaySetRule.matches(body) || NthDayRule.matches(body) || DailyRule.matches(body) ||
            DayOfMonthRule.matches(body) || DayOfWeekRule.matches(body) || OccurrenceRule.matches(body) ||
            OrdinalWeekdayWeekendRule.matches(body) || WeekdayWeekendRule.matches(body) ||
            ComplexWeekdayWeekendRule.matches(body) || DayMonthRule.matches(body) || SingleDateRule.matches(body) ||
            LimitRule.matches(body) || WeekOfYearRule.matches(body) || ComplexMonthRule.matches(body) ||
            ComplexRule.matches(body) || YearlyRule.matches(body) || MonthlyRule.matches(body) ||
            Weekly.matches(body) || MoonRule.matches(body) || EasterRule.matches(body) ||
            SolarTermRule.matches(body) || TithiRule.matches(body) || NakshatraRule.matches(body) ||
            SankrantiRule.matches(body) || DayOfYearRule.matches(body)
        ) return true
        // CalendarRule has its own deeper check, so a pattern match alone is not enough here.
        if (CalendarRule.matches(body)) return CalendarRule.isStructurallyValid(body)
        // Category-family text passes here even with no provider, although building it in
        // getRuleForString returns null without one.
        return FREE_FORM_CATEGORY_REGEX.matches(body) || TagRule.matches(body) || EventRule.matches(body) || FeedRule.matches(body) || BusyRule.matches(body) || CategoryRule.matches(body)
    }

    // Every operand must be non-empty, not negated and valid on its own.
    private fun isStructurallyValidIntersection(part: String, allowTimes: Boolean): Boolean {
        if (!IntersectionRule.isIntersection(part)) return false
        val operands = IntersectionRule.operandsOf(part)
        // Fewer than two operands leaves nothing to intersect, so the text is rejected even though
        // it looked like an intersection.
        if (operands.size < 2) return false
        // An empty or negated operand fails before any recursive check is made.
        if (operands.any { it.isEmpty() || it.startsWith("!") }) return false
        return operands.all { isStructurallyValid(it, allowTimes) }
    }

    // Whether the text names a time of day.
    internal fun namesTimes(text: String): Boolean = TIMES_TOKEN.containsMatchIn(text)
    /**
     * The lookbehinds skip a word right after a letter, or right after a letter or "@" followed by
     * "(", so "Tag(Sunrise)" does not count. Sun, Prayer, Daylight and Night count only when
     * followed by "(", and the closing lookahead rejects "Sunrises".
     */
    private val TIMES_TOKEN =
        Regex("""(?<![A-Za-z])(?<![A-Za-z@]\()((Hourly|Minutely|Secondly)\d*|Sunrise|Sunset|Dawn|Dusk|Moonrise|Moonset|(?:Sun|Prayer|Daylight|Night)(?=\())(?![A-Za-z])""")

    private fun isStructurallyValidGroup(part: String): Boolean {
        if (!GroupedRule.matches(part)) return false
        // Only one outer brace is removed from each end; any brace left inside means nesting,
        // which the next check rejects.
        val body = part.removePrefix("{").removeSuffix("}")
        // Nested groups are not allowed.
        if (body.contains('{') || body.contains('}')) return false
        // Members are split at the top level only, so commas or separators inside parentheses stay
        // within one member.
        val members = splitTopLevel(body)
        // A negated bound is not allowed.
        if (members.any { it.startsWith("!") && GroupBounds.isBound(it.substring(1)) }) return false
        // At most one StartsOn, one EndsOn and one EndsAfter member is allowed per group.
        if (members.count { StartsOn.matches(it) } > 1) return false
        if (members.count { EndsOn.matches(it) } > 1) return false
        if (members.count { EndsAfter.matches(it) } > 1) return false
        // Only the first bound of each kind is parsed; the counts above guarantee there is no
        // second one.
        val starts = members.firstNotNullOfOrNull { StartsOn.parseAt(it) }
        val ends = members.firstNotNullOfOrNull { EndsOn.parseAt(it) }
        if (!BoundInstants.isOpen(starts, ends)) return false
        val innerClauses = members.filterNot { GroupBounds.isBound(it) }
        // A group made only of bounds has nothing to repeat, so it is rejected.
        if (innerClauses.isEmpty()) return false
        // A start or end that carries a time of day needs at least one member that names a time.
        if (starts?.time != null || ends?.time != null) {
            if (innerClauses.none { member -> namesTimes(member) }) return false
        }
        // Members may be time rules here, whatever the caller allowed. The group check in
        // isStructurallyValid has already rejected times where they are not allowed.
        return innerClauses.all { isStructurallyValid(it, allowTimes = true) }
    }

    // Builds a rule from one rule string. `clock` is needed for time-of-day
    // rules, `calendar` reads the rule in that calendar system, and `place`
    // overrides the clock's place.
    fun getRuleForString(
        rawInput: String,
        eventStartDate: LocalDate,
        weekConfig: WeekConfig = WeekConfig(),
        categoryDateProvider: CategoryDateProvider? = null,
        clock: RuleClock? = null,
        calendar: CalendarSystem? = null,
        place: GeoPoint? = null,
    ): AbstractRule? {
        // An explicit place wins over the clock's.
        val siting = place ?: clock?.place
        // With no clock this stays null, so every time-of-day branch below returns null.
        val sitedClock = clock?.copy(place = siting)
        // Ordinal month names are rewritten only when no calendar is given, so under another
        // calendar they are not mapped to MonthCode names.
        val aliased = aliasRuleToken(ManualDates.strip(rawInput), calendar == null)
        // `input` is the bare text used for matching. `aliased` keeps the "!" and is what each
        // rule is built from, so the rule reads its own negation.
        val prefix = if (aliased.startsWith("!")) "!" else ""
        // A "!" therefore decides negation only at the front of the aliased text.
        val input = if (prefix == "!") aliased.substring(1) else aliased

        // The outer "!" is put back on the unwrapped intersection, so "!(A__&__B)" is built as
        // "!A__&__B".
        Parenthesised.intersectionIn(input)?.let { inner ->
            return getRuleForString(if (prefix == "!") "!$inner" else inner, eventStartDate, weekConfig, categoryDateProvider, clock, calendar, siting)
        }

        // A type rule moved in a direction relative to an anchor rule.
        AdjustedRule.REGEX.find(aliased)?.let { m ->
            val negateType = m.groupValues[1] == "!"
            // The type and the anchor are built without a clock, so a time-of-day part yields null
            // and the whole adjusted rule returns null.
            val type = getRuleForString(m.groupValues[2], eventStartDate, weekConfig, categoryDateProvider, calendar = calendar, place = siting) ?: return null
            val anchor = getRuleForString(m.groupValues[4], eventStartDate, weekConfig, categoryDateProvider, calendar = calendar, place = siting) ?: return null
            // An unknown direction word returns null even though both sides built.
            val direction = AdjustmentDirection.fromString(m.groupValues[3]) ?: return null
            // Any exception from the constructor becomes null instead of reaching the caller.
            return runCatching { AdjustedRule(input, eventStartDate, type, direction, anchor, negateType) }.getOrNull()
        }

        // Time-of-day rules need a clock and are not read in other calendars.
        if (SubDailyRule.matches(input)) return if (calendar != null) null else sitedClock?.let { SubDailyRule(aliased, eventStartDate, it) }
        if (SunRule.matches(input)) return if (calendar != null) null else sitedClock?.let { SunRule(aliased, eventStartDate, it) }
        if (DaylightRule.matches(input)) return if (calendar != null) null else sitedClock?.let { DaylightRule(aliased, eventStartDate, it) }
        if (PrayerRule.matches(input)) return if (calendar != null) null else sitedClock?.let { PrayerRule(aliased, eventStartDate, it) }
        if (MoonriseRule.matches(input)) return if (calendar != null) null else sitedClock?.let { MoonriseRule(aliased, eventStartDate, it) }

        // Operands get the original clock plus siting as place, so they see the same place as
        // sitedClock.
        parseIntersectionRule(input, aliased, eventStartDate, weekConfig, categoryDateProvider, clock, calendar, siting)?.let { return it }

        // A matching time shift never falls through: when timeShifted returns null, so does this
        // call.
        TimeShiftedRule.REGEX.matchEntire(input)?.let { return timeShifted(aliased, it, eventStartDate, weekConfig, categoryDateProvider, sitedClock) }

        // ShiftedRule.parse returns null for text it does not handle, and the search then goes on.
        ShiftedRule.parse(aliased, eventStartDate, weekConfig, categoryDateProvider, calendar, siting)?.let { return it }

        // The aliased text, including any "!", names the rule, while count and sides come from the
        // bare input.
        AfterRule.split(input)?.let { (count, inner, anchor) ->
            return afterRule(aliased, count, inner, anchor, eventStartDate, weekConfig, categoryDateProvider, calendar, siting)
        }

        // Under a calendar only calendar-aware rules apply.
        if (calendar != null) return ruleInCalendar(input, aliased, eventStartDate, weekConfig, categoryDateProvider, calendar, siting)

        // The first matching pattern wins, so the order matters where patterns overlap. Branches
        // wrapped in runCatching turn constructor exceptions into null, while the others let them
        // propagate.
        return when {
            // The group gets the clock as passed in, not sitedClock.
            GroupedRule.matches(input) -> runCatching { GroupedRule(aliased, eventStartDate, weekConfig, categoryDateProvider, clock) }.getOrNull()
            NthDayRule.matches(input) -> NthDayRule(aliased, eventStartDate)
            DailyRule.matches(input) -> DailyRule(aliased, eventStartDate)
            DayOfMonthRule.matches(input) -> DayOfMonthRule(aliased, eventStartDate)
            DayOfWeekRule.matches(input) -> DayOfWeekRule(aliased, eventStartDate, weekConfig)
            OccurrenceRule.matches(input) -> runCatching { OccurrenceRule(aliased, eventStartDate, weekConfig) }.getOrNull()
            OrdinalWeekdayWeekendRule.matches(input) -> OrdinalWeekdayWeekendRule(aliased, eventStartDate, weekConfig)
            WeekdayWeekendRule.matches(input) -> WeekdayWeekendRule(aliased, eventStartDate, weekConfig)
            ComplexWeekdayWeekendRule.matches(input) -> ComplexWeekdayWeekendRule(aliased, eventStartDate, weekConfig)
            DayMonthRule.matches(input) -> runCatching { DayMonthRule(aliased, eventStartDate) }.getOrNull()
            SingleDateRule.matches(input) -> SingleDateRule(aliased, eventStartDate)
            LimitRule.matches(input) -> LimitRule(aliased, eventStartDate)
            // SpanPeriodRule, ComplexRule, CalendarRule, TithiRule and NakshatraRule are the only
            // branches here that take the place.
            SpanPeriodRule.matches(input) -> runCatching { SpanPeriodRule(aliased, eventStartDate, weekConfig, categoryDateProvider, siting) }.getOrNull()
            AnchoredPeriodRule.matches(input) -> runCatching { AnchoredPeriodRule(aliased, eventStartDate, weekConfig, categoryDateProvider) }.getOrNull()
            WeekOfYearRule.matches(input) -> WeekOfYearRule(aliased, eventStartDate, weekConfig)
            DaySetRule.matches(input) -> DaySetRule(aliased, eventStartDate, weekConfig)
            ComplexMonthRule.matches(input) -> runCatching { ComplexMonthRule(aliased, eventStartDate, weekConfig, categoryDateProvider) }.getOrNull()
            ComplexRule.matches(input) -> runCatching { ComplexRule(aliased, eventStartDate, weekConfig, categoryDateProvider, place = siting) }.getOrNull()
            YearlyRule.matches(input) -> YearlyRule(aliased, eventStartDate)
            MonthlyRule.matches(input) -> MonthlyRule(aliased, eventStartDate)
            Weekly.matches(input) -> Weekly(aliased, eventStartDate)
            MoonRule.matches(input) -> MoonRule(aliased, eventStartDate)
            EasterRule.matches(input) -> EasterRule(aliased, eventStartDate)
            SolarTermRule.matches(input) -> SolarTermRule(aliased, eventStartDate)
            DayOfYearRule.matches(input) -> runCatching { DayOfYearRule(aliased, eventStartDate) }.getOrNull()
            // CalendarRule.build makes the rule itself, so any null it returns is passed on
            // unchanged.
            CalendarRule.matches(input) -> CalendarRule.build(aliased, eventStartDate, weekConfig, categoryDateProvider, siting)
            TithiRule.matches(input) -> runCatching { TithiRule(aliased, eventStartDate, siting) }.getOrNull()
            NakshatraRule.matches(input) -> runCatching { NakshatraRule(aliased, eventStartDate, siting) }.getOrNull()
            SankrantiRule.matches(input) -> runCatching { SankrantiRule(aliased, eventStartDate) }.getOrNull()
            // Category-family rules need a provider.
            TagRule.matches(input) -> ownedRule(TagRule.REGEX, input, aliased, eventStartDate, categoryDateProvider, ::TagRule)
            EventRule.matches(input) -> ownedRule(EventRule.REGEX, input, aliased, eventStartDate, categoryDateProvider, ::EventRule)
            FeedRule.matches(input) -> namespacedRule(FeedRule.REGEX, input, aliased, eventStartDate, categoryDateProvider, ::FeedRule)
            BusyRule.matches(input) -> namespacedRule(BusyRule.REGEX, input, aliased, eventStartDate, categoryDateProvider, ::BusyRule)
            else -> parseCategoryRule(input, aliased, eventStartDate, categoryDateProvider)
        }
    }

    // Rules whose meaning does not depend on the calendar system.
    internal fun isCalendarFree(rule: String): Boolean =
        DailyRule.matches(rule) || NthDayRule.matches(rule) ||
            DayOfWeekRule.matches(rule) || WeekdayWeekendRule.matches(rule) ||
            DaySetRule.matches(rule) || Weekly.matches(rule) ||
            EasterRule.matches(rule) ||
            TagRule.matches(rule) || EventRule.matches(rule) ||
            FeedRule.matches(rule) || CategoryRule.matches(rule)


    // Structural check for a clause read under a given calendar system.
    internal fun isStructurallyValidIn(part: String, calendar: CalendarSystem): Boolean {
        // Manual dates, surrounding spaces and one leading "!" are removed before any check.
        val rule = ManualDates.strip(part).trim().removePrefix("!")
        // Time-of-day rules are never valid under a calendar.
        if (namesTimes(rule)) return false
        AdjustedRule.REGEX.matchEntire(rule)?.let { m ->
            return isStructurallyValidIn(m.groupValues[2], calendar) && isStructurallyValidIn(m.groupValues[4], calendar)
        }
        if (IntersectionRule.isIntersection(rule)) {
            // The text is split on "__&__" and each piece trimmed, e.g. "A__&__B" gives ["A",
            // "B"].
            val operands = rule.split("__&__").map { it.trim() }
            return operands.size >= 2 && operands.all { it.isNotEmpty() && !it.startsWith("!") && isStructurallyValidIn(it, calendar) }
        }
        // Shifted and AFTER parts are checked recursively under the same calendar.
        ShiftedRule.REGEX.matchEntire(rule)?.let { return isStructurallyValidIn(it.groupValues[1], calendar) }
        AfterRule.split(rule)?.let { (count, inner, anchor) ->
            return count >= 1 && listOf(inner, anchor).all {
                isStructurallyValidIn(it, calendar) || isStructurallyValidIn(AfterRule.unbracketed(it), calendar)
            }
        }
        // An Nth-weekday rule is rewritten into its month-position form and checked again, where
        // the ComplexRule check below handles it.
        monthPositionInCalendar(rule)?.let { return isStructurallyValidIn(it, calendar) }
        // Only the text between the first "__" and the last "__OF__" is checked. For example
        // "2__MON__OF__MONTH" leaves "MON".
        if (ComplexRule.matches(rule)) return isStructurallyValidIn(rule.substringAfter("__").substringBeforeLast("__OF__"), calendar)
        // Whatever reaches this point must be one of these calendar-aware forms or a calendar-free
        // rule.
        return CalendarDateRule.matches(rule, calendar) || DayOfYearRule.matches(rule) ||
            SolarTermRule.matches(rule) || MoonRule.matches(rule) || TithiRule.matches(rule) ||
            NakshatraRule.matches(rule) || SankrantiRule.matches(rule) ||
            DayOfMonthRule.matches(rule) || CalendarIntervalRule.REGEX.matches(rule) ||
            CalendarLimitRule.matches(rule, calendar) || isCalendarFree(rule)
    }

    // Rewrites an Nth-weekday rule into the "N__DAY__OF__MONTH" form, or null
    // when its optional parts are present.
    private fun monthPositionInCalendar(rule: String): String? {
        // With group 1 "2", group 3 "MON" and groups 2 and 4 empty, the result is
        // "2__MON__OF__MONTH"; any optional part makes it null.
        OccurrenceRule.REGEX.matchEntire(rule)?.let { m ->
            return if (m.groupValues[2].isEmpty() && m.groupValues[4].isEmpty())
                "${m.groupValues[1]}__${m.groupValues[3]}__OF__MONTH" else null
        }
        // The weekday/weekend form uses groups 1 and 2, and is rewritten only while group 3 is
        // empty.
        OrdinalWeekdayWeekendRule.REGEX.matchEntire(rule)?.let { m ->
            return if (m.groupValues[3].isEmpty())
                "${m.groupValues[1]}__${m.groupValues[2]}__OF__MONTH" else null
        }
        // Returning null sends the rule on to the regular calendar checks.
        return null
    }

    // Builds a rule from a name and an optional owner; needs a provider.
    private fun ownedRule(regex: Regex, filteredInput: String, originalInput: String, eventStartDate: LocalDate, provider: CategoryDateProvider?, build: (String, LocalDate, CategoryDateProvider, String, String?) -> AbstractRule?): AbstractRule? {
        // The pattern is matched against the bare text, while the rule is built from the original
        // text so it keeps any "!".
        val m = regex.matchEntire(filteredInput) ?: return null
        val p = provider ?: return null
        // An empty owner group is passed as null, not as an empty string.
        return build(originalInput, eventStartDate, p, m.groupValues[1], m.groupValues[2].takeIf { it.isNotEmpty() })
    }

    // Both sides must build as positive rules, or there is no rule.
    private fun afterRule(input: String, count: Int, inner: String, anchorText: String, eventStartDate: LocalDate, weekConfig: WeekConfig, provider: CategoryDateProvider?, calendar: CalendarSystem?, place: GeoPoint?): AbstractRule? {
        // The sides are built from a start about ten years earlier.
        val sideStart = eventStartDate.minusDays(AfterRule.LOOKBACK_DAYS)
        // Both sides use the earlier sideStart rather than the event start.
        fun side(text: String) = afterRuleSide(sideStart, weekConfig, provider, calendar, place, text)
        // The inner side is built first, and a null stops the build before the anchor is tried.
        val innerRule = side(inner) ?: return null
        val anchorRule = side(anchorText) ?: return null
        // Constructor exceptions become null, like other failures to build.
        return runCatching { AfterRule(input, eventStartDate, count, innerRule, anchorRule) }.getOrNull()
    }

    private fun ruleInCalendar(input: String, rawInput: String, eventStartDate: LocalDate, weekConfig: WeekConfig, provider: CategoryDateProvider?, calendar: CalendarSystem, place: GeoPoint?): AbstractRule? {
        // When the calendar gives no day reckoning, solar term, moon and sankranti rules follow
        // the host's default time zone.
        val reckoning: DayReckoning = calendar.dayReckoning ?: ZoneReckoning(TimeZone.currentSystemDefault())
        // Month positions are built as ComplexRule under the calendar. The "!" is taken from
        // rawInput because input has already lost it.
        monthPositionInCalendar(input)?.let { monthPosition ->
            val prefix = if (rawInput.startsWith("!")) "!" else ""
            return runCatching { ComplexRule("$prefix$monthPosition", eventStartDate, weekConfig, provider, calendar, place) }.getOrNull()
        }
        // One runCatching covers every branch, so an exception from any constructor gives null.
        return runCatching {
            when {
                CalendarDateRule.matches(input, calendar) -> CalendarDateRule(rawInput, eventStartDate, calendar)
                // A plain day-of-month pattern becomes the calendar's own day-of-month rule.
                DayOfMonthRule.matches(input) -> CalendarDayOfMonthRule(rawInput, eventStartDate, calendar)
                CalendarIntervalRule.REGEX.matches(input) -> CalendarIntervalRule(rawInput, eventStartDate, calendar)
                CalendarLimitRule.matches(input, calendar) -> CalendarLimitRule(rawInput, eventStartDate, calendar)
                DayOfYearRule.matches(input) -> DayOfYearRule(rawInput, eventStartDate, calendar)
                SolarTermRule.matches(input) -> SolarTermRule(rawInput, eventStartDate, reckoning)
                MoonRule.matches(input) -> MoonRule(rawInput, eventStartDate, reckoning)
                ComplexRule.matches(input) -> ComplexRule(rawInput, eventStartDate, weekConfig, provider, calendar, place)
                // Tithi and Nakshatra take the place, not the reckoning.
                TithiRule.matches(input) -> TithiRule(rawInput, eventStartDate, place)
                NakshatraRule.matches(input) -> NakshatraRule(rawInput, eventStartDate, place)
                SankrantiRule.matches(input) -> SankrantiRule(rawInput, eventStartDate, reckoning)
                // Calendar-free rules are rebuilt with no calendar and no clock, so they go
                // through the regular pattern list.
                isCalendarFree(input) -> getRuleForString(rawInput, eventStartDate, weekConfig, provider, place = place)
                else -> null
            }
        }.getOrNull()
    }

    /**
     * Like ownedRule, but the pattern has only a name group and no owner.
     */
    private fun namespacedRule(regex: Regex, filteredInput: String, originalInput: String, eventStartDate: LocalDate, provider: CategoryDateProvider?, build: (String, LocalDate, CategoryDateProvider, String) -> AbstractRule?): AbstractRule? {
        val m = regex.matchEntire(filteredInput) ?: return null
        val p = provider ?: return null
        return build(originalInput, eventStartDate, p, m.groupValues[1])
    }

    // Renders a rule in natural language, or returns it unchanged when it does not parse.
    fun toNaturalLanguage(
        dslRule: String,
        eventStartDate: LocalDate,
        weekConfig: WeekConfig = WeekConfig(),
        categoryDateProvider: CategoryDateProvider? = null,
        clock: RuleClock = RuleClock.DEFAULT,
    ): String = getRuleForString(dslRule.trim(), eventStartDate, weekConfig, categoryDateProvider, clock)?.ruleToNL()
        ?: dslRule

    // Shifts a sun-based rule by a number of minutes; the base rule is built
    // from the day before the event start.
    private fun timeShifted(input: String, match: MatchResult, eventStartDate: LocalDate, weekConfig: WeekConfig, provider: CategoryDateProvider?, clock: RuleClock?): AbstractRule? {
        val (part, sign, count, unit) = match.destructured
        // Only a sky-based part with a clock is shifted; otherwise, and also without a clock, the
        // result is null.
        if (clock != null && followsTheSky(part)) {
            // A count and unit that minutesOf cannot convert give null.
            val delta = TimeShiftedRule.minutesOf(count, unit) ?: return null
            val base = getRuleForString(part, eventStartDate.minusDays(1), weekConfig, provider, clock) ?: return null
            // A "-" sign negates the delta, so a 30-minute count becomes -30 minutes.
            return runCatching { TimeShiftedRule(input, eventStartDate, base, if (sign == "-") -delta else delta, clock) }.getOrNull()
        }
        return null
    }

    // True when the rule names a sun time, or a top-level part names a placed day word.
    fun needsPlace(dslRule: String): Boolean =
        SunRule.appearsIn(dslRule) || splitTopLevel(dslRule).any { PLACED_DAY_WORD.containsMatchIn(it) }

    // A sun time that is not a sub-daily stamp.
    private fun followsTheSky(text: String): Boolean =
        SunRule.appearsIn(text) && !SUB_DAILY_WORD.containsMatchIn(text)

    private fun isStructurallyValidTimeShift(text: String): Boolean {
        // Chained shifts add up; the total must be non-zero and less than a day.
        var rest = text
        // Shifts are peeled from the outside in. For example an outer +30 over an inner -10 totals
        // 20 minutes, and rest ends as the unshifted base.
        var minutes = 0
        while (true) {
            val match = TimeShiftedRule.REGEX.matchEntire(rest) ?: break
            val (part, sign, count, unit) = match.destructured
            val delta = TimeShiftedRule.minutesOf(count, unit) ?: return false
            // Only positive steps are valid.
            if (delta <= 0) return false
            minutes += if (sign == "-") -delta else delta
            rest = part
        }
        // A total of zero, such as +30 then -30, is rejected, as is 1440 or more in either
        // direction; 1439 passes.
        if (minutes == 0 || minutes <= -MINUTES_PER_DAY || minutes >= MINUTES_PER_DAY) return false
        // Alias resolution happens after the sky test, so an alias such as "Dusk" passes the test
        // on its own name and then matches as a sun rule.
        if (!followsTheSky(rest)) return false
        val base = aliasRuleToken(rest)
        return SunRule.matches(base) || MoonriseRule.matches(base) ||
            PrayerRule.matches(base) || DaylightRule.matches(base) ||
            Parenthesised.intersectionIn(base)?.let { isStructurallyValidIntersection(it, allowTimes = true) } ?: false
    }

    private fun isStructurallyValidSpanPeriod(part: String): Boolean {
        // Only group 2, the inner rule, is checked, and it must be a date rule.
        val match = SpanPeriodRule.REGEX.matchEntire(part) ?: return false
        return isStructurallyValid(match.groupValues[2], allowTimes = false)
    }

    private fun isStructurallyValidAnchoredPeriod(part: String): Boolean {
        // Groups 2 and 4 must both be date rules.
        val match = AnchoredPeriodRule.REGEX.matchEntire(part) ?: return false
        return isStructurallyValid(match.groupValues[2], allowTimes = false) &&
            isStructurallyValid(match.groupValues[4], allowTimes = false)
    }

    // Builds a plain category rule with an optional member; needs a provider.
    private fun parseCategoryRule(filteredInput: String, originalInput: String, eventStartDate: LocalDate, provider: CategoryDateProvider?): AbstractRule? {
        // This is the last fallback of getRuleForString; text that does not match gives null.
        val match = CategoryRule.REGEX.matchEntire(filteredInput) ?: return null
        val p = provider ?: return null
        val (category, member) = match.destructured
        // An empty member group is passed as null.
        return CategoryRule(originalInput, eventStartDate, p, category, member.takeIf { it.isNotEmpty() })
    }

    private fun parseIntersectionRule(filteredInput: String, originalInput: String, eventStartDate: LocalDate, weekConfig: WeekConfig, provider: CategoryDateProvider?, clock: RuleClock?, calendar: CalendarSystem?, place: GeoPoint?): AbstractRule? {
        // Non-intersection text returns null here so getRuleForString can go on to the next form.
        if (!IntersectionRule.isIntersection(filteredInput)) return null
        return runCatching {
            // Each operand is built with the anchor date that IntersectionRule supplies. A null
            // operand throws, and runCatching turns that into null for the whole intersection.
            IntersectionRule(originalInput, eventStartDate) { operand, anchor ->
                getRuleForString(operand, anchor, weekConfig, provider, clock, calendar, place)
                    ?: throw IllegalArgumentException("Invalid intersection operand: $operand")
            }
        }.getOrNull()
    }

    // Builds one side of an AFTER rule, falling back to its unbracketed text;
    // only positive rules are accepted.
    private fun afterRuleSide(
        sideStart: LocalDate,
        weekConfig: WeekConfig,
        provider: CategoryDateProvider?,
        calendar: CalendarSystem?,
        place: GeoPoint?,
        text: String,
    ): AbstractRule? {
        // The side is first built as written, then unbracketed, in both cases without a clock.
        val rule = getRuleForString(text, sideStart, weekConfig, provider, calendar = calendar, place = place)
            ?: getRuleForString(AfterRule.unbracketed(text), sideStart, weekConfig, provider, calendar = calendar, place = place)
            ?: return null
        // A negated side gives null, and afterRule then returns null as well.
        return rule.takeIf { it.isPositive }
    }
}
