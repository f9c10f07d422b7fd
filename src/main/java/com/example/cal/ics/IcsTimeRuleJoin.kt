package com.example.cal.ics

import com.example.cal.RuleOutput
import com.example.cal.time.IntervalUnit
import com.example.cal.time.TimeExpression
import kotlin.time.Instant
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant

/**
 * Join of slot events (`base@T<start-time>`) that a [TimeExpression] was expanded into back into
 * one [IcsEvent] per source uid.
 *
 *  * members that all start on the same date fold into one event carrying an interval
 *    expression built from their start times;
 *  * members spread at a constant step over one whole cycle of a plain daily rule fold into one
 *    event carrying a chain expression and a daily/weekly rule.
 *
 * A group that can't be verified is left expanded.
 */
object IcsTimeRuleJoin {

  private const val SECONDS_PER_DAY = 86400L

  /** Slot event uid: the source series uid plus the occurrence's tick clock time. */
  fun uidFor(seriesUid: String, tick: LocalTime) = "$seriesUid$MARKER$tick"

  /** Inverse of [uidFor]; `null` when [uid] isn't a slot event uid. */
  fun parse(uid: String): Pair<String, LocalTime>? {
    // lastIndexOf lets the series uid itself contain the marker; a result of 0 or below means
    // there is no marker or an empty series uid.
    val at = uid.lastIndexOf(MARKER)
    if (at <= 0) return null
    // A suffix that isn't an ISO clock time makes parse throw, which becomes null here so the uid
    // counts as an ordinary event.
    val tick = runCatching { LocalTime.parse(uid.substring(at + MARKER.length)) }.getOrNull()
    return tick?.let { uid.substring(0, at) to it }
  }

  /**
   * Re-join the slot-derived groups present in [events]; non-group events pass through.
   * A joined group replaces its members at the position of its first member.
   */
  fun join(events: List<IcsEvent>, timeZone: TimeZone = TimeZone.currentSystemDefault()): List<IcsEvent> {
    val groups = events
      .mapNotNull { event -> parse(event.uid)?.let { it.first to event } }
      .groupBy({ it.first }, { it.second })
    val joined = groups.mapValues { (base, members) -> rejoin(base, members, timeZone) }
    val emitted = HashSet<String>()
    return events.flatMap { event ->
      val base = parse(event.uid)?.first
      when {
        base == null -> listOf(event)
        // A group that couldn't be rejoined passes its members through unchanged.
        joined[base] == null -> listOf(event)
        // add is true only for the first member seen, so the joined event takes that position and
        // later members emit nothing.
        emitted.add(base) -> listOf(joined.getValue(base)!!)
        else -> emptyList()
      }
    }
  }

  /** Pick the layer for the group; `null` leaves the group expanded. */
  private fun rejoin(base: String, members: List<IcsEvent>, timeZone: TimeZone): IcsEvent? {
    // A single slot has nothing to fold into.
    if (members.size < 2) return null
    // Both layers need a clock time, so all-day or untimed members keep the group expanded.
    if (members.any { it.startTime == null || it.allDay }) return null
    val shared = members.first()
    if (members.any { !sameSeriesAs(it, shared) }) return null
    val sameDate = members.map { it.dtStart }.distinct().size == 1
    return if (sameDate) window(base, members) else chain(base, members, timeZone)
  }

  /**
   * Window layer: members on one date fold into an interval expression over their start times.
   * Exception and extra dates shared by every member stay whole-date; the others are kept with
   * the member's start time.
   */
  private fun window(base: String, members: List<IcsEvent>): IcsEvent? {
    val sortedMembers = members.sortedBy { it.startTime }
    val sortedTicks = sortedMembers.map { it.startTime!! }
    val merged = TimeExpression.fromTicks(sortedTicks) ?: return null

    // The members number at least two, so reduce always has input; the intersection keeps only
    // dates every member shares.
    val exDates = sortedMembers.map { it.exDates.toSet() }.reduce { a, x -> a intersect x }
    val rDates = sortedMembers.map { it.rDates.toSet() }.reduce { a, x -> a intersect x }
    val rDatesAsWritten = sortedMembers.flatMap { e -> (e.rDates.toSet() - rDates).map { RuleOutput(it, e.startTime) } }
    val exDatesAsWritten = sortedMembers.flatMap { e -> (e.exDates.toSet() - exDates).map { RuleOutput(it, e.startTime) } }
    return sortedMembers.first().copy(
      uid = base,
      exDates = exDates.sorted(),
      rDates = rDates.sorted(),
      timeExpression = merged,
      rDatesAsWritten = rDatesAsWritten.sorted(),
      exDatesAsWritten = exDatesAsWritten.sorted(),
      exRules = emptyList(),
      rOccurrences = emptyList(),
    )
  }

  /** Chained layer: a plain daily RRULE whose members step evenly fold into a chain expression. */
  private fun chain(base: String, members: List<IcsEvent>, timeZone: TimeZone): IcsEvent? {
    val shared = members.first()
    val rule = shared.rrule ?: return null
    if (rule.freq != IcsFrequency.DAILY) return null
    // Only a plain weekday filter may narrow the rule.
    if (rule.byDay.any { it.ordinal != null }) return null
    if (rule.byMonthDays.isNotEmpty() || rule.byMonths.isNotEmpty() ||
      rule.bySetPos.isNotEmpty() || rule.count != null
    ) return null
    // Members may arrive in any order, so the step is measured after sorting by instant.
    val expanded = members.sortedBy { it.instant(timeZone) }
    val instants = expanded.map { it.instant(timeZone) }
    // The first gap sets the step, and every later gap must equal it.
    val stepSeconds = (instants[1] - instants[0]).inWholeSeconds
    if (stepSeconds < IntervalUnit.Minute.seconds) return null
    if (instants.zipWithNext().all { (a, b) -> (b - a).inWholeSeconds == stepSeconds }.not()) return null
    // The members must cover exactly one cycle of lcm(step, one day), which must match the rule's interval.
    if (rule.interval * SECONDS_PER_DAY != lcm(stepSeconds, SECONDS_PER_DAY)) return null
    if (expanded.size.toLong() != lcm(stepSeconds, SECONDS_PER_DAY) / stepSeconds) return null
    // First interval unit that divides the step.
    val unit = IntervalUnit.entries.first { stepSeconds % it.seconds == 0L }
    // If Chain rejects the unit and count, the group stays expanded.
    val chainExpression = runCatching {
      TimeExpression.Chain(unit, (stepSeconds / unit.seconds).toInt())
    }.getOrNull() ?: return null
    val representative = expanded.first()
    // Only the weekday filter, week start and UNTIL end carry over to the whole rule.
    val wholeRule = IcsRRule(
      freq = if (rule.byDay.isEmpty()) IcsFrequency.DAILY else IcsFrequency.WEEKLY,
      byDay = rule.byDay,
      wkst = rule.wkst,
      until = rule.until,
    )
    // Timed exceptions and extra dates of all members are kept; whole-date ones are dropped.
    val timedExDates = expanded
      .flatMap { it.exDatesAsWritten }
      .filter { it.time != null }
      .distinct()
      .sorted()
    val timedRDates = expanded
      .flatMap { it.rDatesAsWritten }
      .filter { it.time != null }
      .distinct()
      .sorted()
    return representative.copy(
      uid = base,
      rrule = wholeRule,
      exDates = emptyList(),
      rDates = emptyList(),
      timeExpression = chainExpression,
      rDatesAsWritten = timedRDates,
      exDatesAsWritten = timedExDates,
      exRules = emptyList(),
      rOccurrences = emptyList(),
    )
  }

  fun IcsEvent.instant(timeZone: TimeZone): Instant =
    LocalDateTime(dtStart, startTime!!).toInstant(timeZone)

  /** Series identity on top of the slot uid: every shared field equal, so only genuine sibling
   *  slots merge. */
  private fun sameSeriesAs(event: IcsEvent, other: IcsEvent): Boolean =
    event.title == other.title &&
      event.rrule == other.rrule &&
      event.exRules == other.exRules &&
      event.durationMinutes == other.durationMinutes &&
      event.location == other.location &&
      event.description == other.description

  /**
   * Dividing before multiplying keeps the intermediate small, e.g. 28800 / 28800 * 86400.
   */
  private fun lcm(a: Long, b: Long): Long = a / gcd(a, b) * b

  private fun gcd(a: Long, b: Long): Long {
    var x = a
    var y = b
    while (y != 0L) {
      val t = x % y
      x = y
      y = t
    }
    return x
  }

  private const val MARKER = "@T"
}
