package com.example.cal.rules

import com.example.cal.AbstractRule
import com.example.cal.CategoryDateProvider
import com.example.cal.GeoPoint
import com.example.cal.RuleFactory
import com.example.cal.SelectorRef
import com.example.cal.WeekConfig
import com.example.cal.calendars.CalendarSystem
import com.example.cal.calendars.GregorianCalendar
import com.example.cal.calendars.plusMonths
import com.example.cal.calendars.plusYears
import com.example.cal.enums.TimeUnit
import com.example.cal.extensions.minusDays
import com.example.cal.extensions.minusWeeks
import com.example.cal.extensions.plusDays
import com.example.cal.extensions.plusWeeks

import kotlinx.datetime.LocalDate

import kotlin.math.abs

/**
 * Wraps another rule and moves each of its occurrences by a fixed number of days, weeks,
 * months or years.
 *
 * A LIMIT rule, or a calendar rule that is not positive, cannot be wrapped: it filters days
 * rather than producing them, so there is nothing to move.
 */
class ShiftedRule(
  ruleText: String,
  eventStartDate: LocalDate,
  private val baseRule: AbstractRule,
  // Positive shifts after the base rule's dates, negative before them.
  private val amount: Int,
  private val unit: TimeUnit,
  weekConfig: WeekConfig = WeekConfig(),
  private val calendar: CalendarSystem = GregorianCalendar,
) : AbstractRule(ruleText, eventStartDate, weekConfig) {

  init {
    // A LIMIT filters days, it does not produce them — there is nothing in it to move.
    require(baseRule !is LimitRule && (baseRule !is CalendarRule || baseRule.isPositive)) {
      "A LIMIT filters days, it does not produce them, so it cannot be shifted: $ruleText"
    }
    require(amount != 0) { "A shift of zero moves nothing — drop the shift instead: $ruleText" }
  }

  override fun ruleToNL(): String {
    val magnitude = abs(amount)
    val noun = unit.name.lowercase()
    val plural = if (magnitude == 1) "" else "s"
    val direction = if (amount > 0) "after" else "before"
    // For example, amount -1 with WEEK reads "1 week before …".
    return "$magnitude $noun$plural $direction ${baseRule.ruleToNL().removePrefix("on ")}"
  }

  override fun selectors(): Set<SelectorRef> = baseRule.selectors()

  // Null when a month or year step passes the end of the calendar's table.
  private fun shift(date: LocalDate, by: Int): LocalDate? = shiftDate(date, by, unit, calendar)

  override fun _occurrencesBetween(windowStartDate: LocalDate?, windowEndDate: LocalDate?): List<LocalDate>? {
    if (windowStartDate == null || windowEndDate == null) return null
    // Query the base rule over the window moved back by the shift and run on by one more unit,
    // then move its dates forward and keep only those inside the requested window. Month and year
    // steps clamp at month ends (Jan 31 + 1 month is Feb 29), so base dates after the moved-back
    // window end can still land inside the window.
    val baseStart = shift(windowStartDate, -amount) ?: return emptyList()
    // For example, a window of Mar 10 to Mar 20 with a +2 Day shift queries the base rule over Mar
    // 8 to Mar 19. Past a table's end there are no base dates, so the query then ends with the table.
    val baseEnd = shift(windowEndDate, 1 - amount) ?: calendar.coverage?.endInclusive ?: return emptyList()

    // Shifted base dates may fall outside the window, past a table's end, or coincide, so the
    // results are filtered, deduplicated and sorted.
    return baseRule._occurrencesBetween(baseStart, baseEnd)
      ?.mapNotNull { shift(it, amount) }
      ?.filter { it in windowStartDate..windowEndDate }
      ?.distinct()
      ?.sorted()
  }

  // Steps through the base rule's occurrences until one, once shifted, lands after previousDate;
  // gives up after SEARCH_LIMIT steps.
  override fun _nextOccurrence(previousDate: LocalDate?): LocalDate? {
    // A null previousDate throws here, unlike _lastOccurrence, which returns null.
    // A date past a table's end is no occurrence, and every later one lies past it too.
    var baseDate = shift(requireNotNull(previousDate), -amount) ?: return null
    repeat(SEARCH_LIMIT) {
      val nextOnBase = baseRule._nextOccurrence(baseDate) ?: return null
      val occurrence = shift(nextOnBase, amount) ?: return null
      // Only a date strictly after previousDate counts; otherwise the search steps on from the
      // base date just found.
      if (occurrence > previousDate) return occurrence
      baseDate = nextOnBase
    }
    // No qualifying date was found within SEARCH_LIMIT base occurrences, so none is reported.
    return null
  }

  override fun _lastOccurrence(nextDate: LocalDate?): LocalDate? {
    if (nextDate == null) return null
    var baseDate = shift(nextDate, -amount) ?: return null
    repeat(SEARCH_LIMIT) {
      val lastOnBase = baseRule._lastOccurrence(baseDate) ?: return null
      val occurrence = shift(lastOnBase, amount)
      // This mirrors the forward search: only a date strictly before nextDate counts, and a date
      // past a table's end is skipped.
      if (occurrence != null && occurrence < nextDate) return occurrence
      baseDate = lastOnBase
    }
    return null
  }

  companion object {
    private const val SEARCH_LIMIT = 40

    // <base rule>(+|-)P<amount><Day|Week|Month|Year>
    val REGEX = Regex("""^(.+)([+-])P(\d+)(Day|Week|Month|Year)$""")

    private fun shiftDate(date: LocalDate, by: Int, unit: TimeUnit, calendar: CalendarSystem): LocalDate? =
      when (unit) {
        TimeUnit.DAY -> if (by >= 0) date.plusDays(by) else date.minusDays(-by)
        TimeUnit.WEEK -> if (by >= 0) date.plusWeeks(by) else date.minusWeeks(-by)
        // Months and years are the calendar system's intervals, not fixed lengths of days.
        TimeUnit.MONTH -> calendar.plusMonths(date, by)
        TimeUnit.YEAR -> calendar.plusYears(date, by)
      }

    fun parse(
      input: String,
      eventStartDate: LocalDate,
      weekConfig: WeekConfig = WeekConfig(),
      categoryDateProvider: CategoryDateProvider? = null,
      calendar: CalendarSystem? = null,
      place: GeoPoint? = null,
    ): ShiftedRule? {
      // The rule keeps the text's "!"; the base rule is read without it and stays positive.
      val match = REGEX.matchEntire(input.removePrefix("!")) ?: return null
      val (baseInput, sign, amountStr, unitStr) = match.destructured
      // Digits too long for an Int give null here, so the whole parse returns null.
      val magnitude = amountStr.toIntOrNull() ?: return null
      val unit = TimeUnit.fromString(unitStr.uppercase()) ?: return null
      val amount = if (sign == "-") -magnitude else magnitude

      // The base rule starts from the event start moved back by the shift, or at the event start
      // when that lies past a table's end; the shifts from there on then find no date.
      val baseStart = shiftDate(eventStartDate, -amount, unit, calendar ?: GregorianCalendar) ?: eventStartDate
      val base = RuleFactory.getRuleForString(baseInput, baseStart, weekConfig, categoryDateProvider, calendar = calendar, place = place) ?: return null
      // The init checks throw for a LIMIT base or a zero amount, so input such as "X+P0Day" yields
      // null instead of an exception.
      return runCatching {
        ShiftedRule(input, eventStartDate, base, amount, unit, weekConfig, calendar ?: GregorianCalendar)
      }.getOrNull()
    }
  }
}
