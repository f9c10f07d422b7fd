package com.example.cal.rules

import com.example.cal.AbstractRule
import com.example.cal.CategoryDateProvider
import com.example.cal.PositionRule
import com.example.cal.RuleClock
import com.example.cal.RuleFactory
import com.example.cal.RuleOutput
import com.example.cal.SelectorRef
import com.example.cal.WeekConfig
import com.example.cal.enums.MonthCode
import com.example.cal.event.EventEngine
import com.example.cal.extensions.plusDays
import com.example.cal.rules.utils.BoundDuration
import com.example.cal.rules.utils.BoundInstants
import com.example.cal.rules.utils.EndsAfter
import com.example.cal.rules.utils.EndsOn
import com.example.cal.rules.utils.GroupBounds
import com.example.cal.rules.utils.StartsOn
import com.example.cal.rules.utils.fullName
import com.example.cal.rules.utils.ordinal
import com.example.cal.rules.utils.splitTopLevel
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime

/**
 * A `{...}` group of clauses evaluated as one rule.
 *
 * The group may carry its own `STARTS_ON`, `ENDS_ON` and `ENDS_AFTER` bounds, which cut the
 * occurrences its inner rules produce.
 */
class GroupedRule(
  ruleText: String?,
  eventStartDate: LocalDate,
  weekConfig: WeekConfig = WeekConfig(),
  private val categoryDateProvider: CategoryDateProvider? = null,
  private val clock: RuleClock? = null,
) : AbstractRule(ruleText!!, eventStartDate, weekConfig), PositionRule {

  /** The group's own start bound, or null when it has none. */
  private val startsOnAt: RuleOutput?

  /** The group's own end bound, or null when it has none. */
  private val endsOnAt: RuleOutput?

  private val innerRules: List<AbstractRule>

  /** The group's clauses with its bounds stripped out. */
  private val innerClauses: List<String>

  /** The instant the group begins on its start date, the basis of a time bound and of a duration's end. */
  private val groupStart: LocalDateTime
    get() = LocalDateTime(eventStartDate, (innerClock ?: RuleClock.DEFAULT).startTime)

  val startsOn: LocalDate?
  /** The date of the group's `ENDS_ON` bound. */
  val endsOn: LocalDate?
  /** The clock every inner rule runs on: the given one, moved to the group's `STARTS_ON` time when it has one. */
  private val innerClock: RuleClock?
  val endsAfter: Int?
  /** A length bound (`ENDS_AFTER 4 months`), turned into an end instant lazily. */
  val endsAfterDuration: BoundDuration?

  override val namesOccurrences: Boolean
    get() = innerRules.any { it is PositionRule && it.namesOccurrences }

  init {
    val body = this.ruleText.removePrefix("{").removeSuffix("}")
    // Only one outer brace is removed at each end, so any brace left in the body means a nested
    // group.
    require('{' !in body && '}' !in body) {
      "Nested groups are not allowed in GroupedRule: ${this.ruleText}"
    }
    val clauses = splitTopLevel(body).map { it.trim() }.filter { it.isNotEmpty() }

    startsOnAt = boundOf(clauses, "STARTS_ON", StartsOn::matches) { StartsOn.parseAt(it) }
    endsOnAt = boundOf(clauses, "ENDS_ON", EndsOn::matches) { EndsOn.parseAt(it) }
    startsOn = startsOnAt?.date
    endsOn = endsOnAt?.date
    // Both read the ENDS_AFTER clauses, one as a count and one as a length. The group may carry
    // only one of them.
    endsAfter = boundOf(clauses, "ENDS_AFTER", EndsAfter::matches) { EndsAfter.parse(it) }
    endsAfterDuration = boundOf(clauses, "ENDS_AFTER", EndsAfter::matches) { EndsAfter.parseDuration(it) }
    require(endsAfter == null || endsAfterDuration == null) {
      "A group can carry one ENDS_AFTER only, a count or a duration: ${this.ruleText}"
    }
    require(BoundInstants.isOpen(startsOnAt, endsOnAt)) {
      "A group cannot end before it starts: ${this.ruleText}"
    }

    val innerStart = startsOn ?: eventStartDate
    innerClauses = clauses.filterNot(GroupBounds::isBound)
    // A bound with a time needs at least one inner clause that names times.
    if ((startsOnAt?.time != null || endsOnAt?.time != null)
      && innerClauses.none(RuleFactory::namesTimes)
    ) {
      throw IllegalArgumentException(
        "Only a group that repeats within a day can start or end at a time: ${this.ruleText}"
      )
    }
    // The inner clock starts at the group's own start time, when the start bound carries one.
    innerClock = startsOnAt?.time?.let {
      (clock ?: RuleClock.DEFAULT).copy(startTime = it)
    } ?: clock
    // Clauses the factory cannot read are dropped rather than rejected.
    innerRules = innerClauses.mapNotNull {
      RuleFactory.getRuleForString(it, innerStart, weekConfig, categoryDateProvider, innerClock)
    }
    require(innerRules.any { it.isPositive }) {
      "A group must contain at least one positive rule: ${this.ruleText}"
    }
    // Inner rules were built with innerStart above; moving the group's own start here makes
    // groupStart, the search floors and the engine begin at the STARTS_ON date too.
    this.eventStartDate = innerStart
  }

  /**
   * Reads the single bound of [name] from the clauses.
   *
   * An excluded (`!`) bound and a repeated one are both rejected.
   */
  private fun <T : Any> boundOf(
    clauses: List<String>,
    name: String,
    matches: (String) -> Boolean,
    parse: (String) -> T?,
  ): T? {
    // The "!" is removed before matching, so an excluded bound is caught however it is written.
    require(clauses.none { it.startsWith("!") && matches(it.substring(1)) }) {
      "$name is a bound, not a rule, so it cannot be excluded: $ruleText"
    }
    val found = clauses.mapNotNull(parse)
    require(found.size <= 1) { "A group can carry one $name only: $ruleText" }
    return found.singleOrNull()
  }

  private val positiveRules by lazy { innerRules.filter { it.isPositive } }
  private val negativeRules by lazy { innerRules.filter { !it.isPositive } }

  /**
   * The last day the group can yield: the earliest of its end date, the day of its counted
   * occurrence and the last day of its duration.
   *
   * null when the group carries no such bound.
   */
  private val lastDay: LocalDate? by lazy {
    // With several bounds, the earliest last day wins.
    listOfNotNull(endsOn, endsAfter?.let { nthDay(it) }, durationLastDay).minOrNull()
  }

  /** When a duration bound ends the group, as a concrete instant. */
  private val durationEnd: LocalDateTime? by lazy {
    endsAfterDuration?.endAfter(groupStart, (innerClock ?: RuleClock.DEFAULT).timeZone)
  }

  /**
   * The last day the duration permits: the end's date, or the day before when the end falls
   * at or before the group's daily start time.
   */
  private val durationLastDay: LocalDate? by lazy {
    // An end at or before the daily start time leaves no occurrence on its own date. With a 09:00
    // start, an end at 09:00 on the 10th makes the 9th the last day, while an end at 10:00 keeps
    // the 10th.
    durationEnd?.let { end -> if (end.time > groupStart.time) end.date else (end.date.plusDays(-1)) }
  }

  /** The day of the group's nth date-only occurrence, or null if it is not reached by [endsOn]. */
  private fun nthDay(n: Int): LocalDate? {
    // Begins the day before the start because uncappedNext searches from the day after its
    // argument, so the start day itself can be the first occurrence.
    var cursor: LocalDate? = eventStartDate.plusDays(-1)
    repeat(n) {
      // Gives up with null as soon as an occurrence is missing or falls after endsOn, so a count
      // cut off by the end date adds no day to lastDay.
      cursor = uncappedNext(cursor)?.takeIf { last -> endsOn?.let { last <= it } ?: true } ?: return null
    }
    return cursor
  }

  /**
   * The group as a whole always adds occurrences; its negative rules act only inside it.
   */
  override val isPositive: Boolean
    get() = true

  /**
   * Positive rules are joined with "and", limits read as " in ..." or ", but not in ...", and
   * the other negative rules read as " except ...", followed by the group's bounds.
   */
  override fun ruleToNL(): String {
    val predicates = innerRules.filter { it is LimitRule || it is CalendarLimitRule }
    val given = innerRules.filter { it.isPositive }.joinToString(" and ") { it.ruleToNL() }
    val leftOut = innerRules.filterNot { it.isPositive || it in predicates }
      .joinToString(" and ") { it.ruleToNL().removePrefix("every ") }
    val within = predicates
      .map { it.ruleToNL() }
      .filter { it.startsWith("limited to ") }
      .joinToString("") { " in " + it.removePrefix("limited to ") }
    val outside = predicates
      .map { it.ruleToNL() }
      .filter { it.startsWith("excluding ") }
      .joinToString("") { ", but not in " + it.removePrefix("excluding ") }
    val body = given + within +
      (if (leftOut.isEmpty()) "" else " except $leftOut") + outside
    val starting = startsOnAt?.let { " from ${it.atNL()}" }.orEmpty()
    val ending = endsOnAt?.let { " until ${it.atNL()}" }.orEmpty()
    val count = endsAfter?.let { if (it == 1) " once" else " for $it occurrences" }.orEmpty()
    val duration = endsAfterDuration?.let {
      " for ${it.amount} ${it.unit.name.lowercase()}" + if (it.amount == 1) "" else "s"
    }.orEmpty()
    return body + starting + ending + count + duration
  }

  override fun selectors(): Set<SelectorRef> = innerRules.flatMapTo(mutableSetOf()) { it.selectors() }

  /** Names the moment a natural-language bound gives, time included when it carries one. */
  private fun RuleOutput.atNL(): String {
    val day = MonthCode.values().first { it.monthNumber == date.monthNumber }
      .let { "${ordinal(date.dayOfMonth)} ${it.fullName()} ${date.year}" }
    return if (time != null) "$time on $day" else day
  }

  override fun _nextOccurrence(previousDate: LocalDate?): LocalDate? {
    if (namesOccurrences) {
      // Positioned occurrences are read from the bounded full-grid stream.
      val cursor = previousDate ?: eventStartDate.plusDays(-1)
      val from = cursor.plusDays(1)
      // Only the next 31 days are searched, so a positioned occurrence further away yields null.
      return positionsBetween(from, from.plusDays(COUNT_WINDOW_DAYS)).firstOrNull()?.date
    }
    val raw = uncappedNext(previousDate) ?: return null
    return raw.takeUnless { day -> lastDay?.let { day > it } ?: false }
  }

  /**
   * The first occurrence the group would yield before its date bound is applied.
   *
   * Each positive rule gives its own next day on or after the search point; when a negative
   * rule rejects that day, the search resumes from [AbstractRule.nextSearchFrom].
   */
  private fun uncappedNext(previousDate: LocalDate?): LocalDate? {
    if (positiveRules.isEmpty()) return null
    // The search never starts before the group's own start, where it begins without a previous date.
    var cursor = maxOf(previousDate?.plusDays(1) ?: eventStartDate, eventStartDate)

    // After 50 rejected candidates the search stops and reports no occurrence.
    repeat(MAX_NEXT_OCCURRENCE_ITERATIONS) {
      val day = positiveRules.mapNotNull { firstOnOrAfter(it, cursor) }.minOrNull()
        ?: return null
      // When several negative rules reject the day, the last one listed decides where the search
      // resumes.
      val exclusion = negativeRules.lastOrNull { it.occursOn(day) }
        ?: return day
      cursor = exclusion.nextSearchFrom(day)
    }
    return null
  }

  private fun firstOnOrAfter(rule: AbstractRule, date: LocalDate): LocalDate? =
    if (rule.occursOn(date)) date else rule._nextOccurrence(date)

  override fun _occurrencesBetween(windowStartDate: LocalDate?, windowEndDate: LocalDate?): List<LocalDate>? {
    if (windowStartDate == null || windowEndDate == null) return null
    // Positioned rules are read through the full-grid stream.
    if (namesOccurrences) {
      // Several outputs can share one date, so dates are reduced to one each.
      return positionsBetween(windowStartDate, windowEndDate).map { it.date }.distinct()
    }
    // Positive rules add their days within the group's bounds, negative rules remove theirs.
    val from = maxOf(windowStartDate, eventStartDate)
    val to = lastDay?.let { minOf(windowEndDate, it) } ?: windowEndDate
    if (from > to) return emptyList()
    val kept = linkedSetOf<LocalDate>()
    // Rules apply in clause order. A negative rule removes only days added before it, and a later
    // positive rule can add a removed day back.
    for (rule in innerRules) {
      val days = rule._occurrencesBetweenChecked(from, to) ?: continue
      if (rule.isPositive) kept += days else kept.removeAll(days.toSet())
    }
    return kept.sorted()
  }

  /** The engine reading the group's inner clauses on the full grid. */
  private val engine: EventEngine by lazy {
    // Built from the clauses without their bounds. Those bounds are applied afterwards by
    // withinBounds and the count.
    EventEngine("", innerClauses, eventStartDate, weekConfig, categoryDateProvider, innerClock ?: RuleClock.DEFAULT)
  }

  /**
   * The instant before which the group's output is kept: the earlier of its end bound and the
   * end of its duration, or null when neither is set.
   */
  private val keptBefore: LocalDateTime? by lazy {
    listOfNotNull(endsOnAt?.let { BoundInstants.endOf(it) }, durationEnd).minOrNull()
  }

  private fun withinBounds(at: RuleOutput): Boolean {
    // An occurrence without a time is read at the group's start time.
    val moment = LocalDateTime(at.date, at.time ?: groupStart.time)
    if (startsOnAt != null && moment < BoundInstants.startOf(startsOnAt)) return false
    val end = keptBefore
    return end == null || moment < end
  }

  override fun positionsBetween(start: LocalDate, end: LocalDate): List<RuleOutput> {
    if (!namesOccurrences) {
      return (_occurrencesBetweenChecked(start, end) ?: emptyList()).map { RuleOutput(it) }
    }
    // Read through the engine and clipped to the group's bounds and count.
    val from = maxOf(start, eventStartDate)
    // This clips by date only. withinBounds then cuts by time and the count keeps outputs up to
    // the counted one.
    val to = endsOn?.let { minOf(end, it) } ?: end
    if (from > to) return emptyList()
    val counted = nthOccurrence
    return engine.positionsBetween(from, to)
      .filter { withinBounds(it) }
      .filter { counted == null || it <= counted }
  }

  /**
   * The group's counted occurrence on the engine's bounded stream, or null without a count or
   * when it is not reached.
   *
   * The stream is scanned forward from the event start in 31-day windows, at most
   * [MAX_COUNT_WINDOWS] of them.
   */
  private val nthOccurrence: RuleOutput? by lazy {
    val target = endsAfter ?: return@lazy null
    var seen = 0
    var from = eventStartDate
    repeat(MAX_COUNT_WINDOWS) {
      // A 31-day window, both ends included. The next window starts the day after this one ends,
      // so no day is skipped or counted twice.
      val to = from.plusDays(30)
      val days = engine.positionsBetween(from, to).filter { withinBounds(it) }
      // The counted occurrence sits in this window. With target 5, 3 already seen and 4 here,
      // index 1 is the fifth overall.
      if (seen + days.size >= target) return@lazy days[target - seen - 1]
      seen += days.size
      from = to.plusDays(1)
    }
    null
  }

  companion object {
    /** The most candidates [uncappedNext] tries before giving up. */
    private const val MAX_NEXT_OCCURRENCE_ITERATIONS = 50

    /** How many days ahead [_nextOccurrence] looks for a positioned occurrence. */
    private const val COUNT_WINDOW_DAYS = 31

    /** The most windows [nthOccurrence] scans. */
    private const val MAX_COUNT_WINDOWS = 200

    fun matches(input: String): Boolean = input.startsWith("{") && input.endsWith("}")
  }
}
