/*
 * SubDailyRule turns a parsed clock-time expression into date-and-time occurrences, worked out in
 * the clock's time zone. positionsBetween does the work: it clamps the window to the event start
 * date, then either steps a fixed number of seconds from an anchor instant (Chain) or lists
 * wall-clock times day by day (Interval). occursOn, _occurrencesBetween and _nextOccurrence all
 * call positionsBetween and keep only the dates. appearsIn scans a whole rule string for any
 * clock-time operand.
 */
package com.example.cal.rules

import com.example.cal.AbstractRule
import com.example.cal.PositionRule
import com.example.cal.RuleClock
import com.example.cal.RuleOutput
import com.example.cal.extensions.plusDays
import com.example.cal.rules.utils.splitTopLevel
import com.example.cal.time.TimeExpression
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime

/**
 * Sub-day clock-time occurrences — see [TimeExpression] for the grammar. Occurrences are
 * date-and-time points, listed by [positionsBetween].
 */
class SubDailyRule(
    ruleText: String,
    eventStartDate: LocalDate,
    private val clock: RuleClock = RuleClock.DEFAULT,
) : AbstractRule(ruleText, eventStartDate), PositionRule {
    /**
     * Parsed once at construction; every query branches on whether it is a Chain or an Interval.
     */
    val expression = TimeExpression.parse(this.ruleText)

    override fun positionsBetween(start: LocalDate, end: LocalDate): List<RuleOutput> {
        // Nothing before the event start can occur, so an end date earlier than the start gives an
        // empty list.
        val lo = maxOf(start, eventStartDate)
        if (lo > end) return emptyList()
        return when (val expr = expression) {
            is TimeExpression.Chain -> chainBetween(expr, lo, end)
            is TimeExpression.Interval -> windowBetween(expr, lo, end)
        }
    }

    // Chain occurrence k is exactly (anchor + k*step seconds) in zone.
    private fun chainBetween(chain: TimeExpression.Chain, lo: LocalDate, end: LocalDate): List<RuleOutput> {
        val tz = clock.timeZone
        val anchor = LocalDateTime(eventStartDate, clock.startTime).toInstant(tz)
        val windowStartInstant = LocalDateTime(lo, MIDNIGHT).toInstant(tz)
        // The exclusive end is the next day's midnight, so every time on the end date is included.
        val windowEndInstant = LocalDateTime(end.plusDays(1), MIDNIGHT).toInstant(tz)

        val step = chain.stepSeconds
        val secondsSinceAnchor = (windowStartInstant - anchor).inWholeSeconds
        // Ceiling division gives the first step at or after the window start: with step 3600 and a
        // window starting 5400 s after the anchor, k = (5400+3599)/3600 = 2, which is 7200 s; a
        // window starting at or before the anchor begins at k = 0.
        var k = if (secondsSinceAnchor <= 0) 0L else {
            (secondsSinceAnchor + step - 1) / step
        }
        val out = ArrayList<RuleOutput>()
        while (true) {
            val instant = anchor + (k * step).toDuration(DurationUnit.SECONDS)
            if (instant >= windowEndInstant) break
            val ldt = instant.toLocalDateTime(tz)
            out.add(RuleOutput(ldt.date, ldt.time))
            k++
        }
        // Two instants can map to the same wall-clock date and time when clocks fall back, and
        // distinct keeps only one of them.
        return out.distinct()
    }

    // Window: every listed wall-clock time that exists on each day; times in a DST gap
    // are skipped.
    private fun windowBetween(
        window: TimeExpression.Interval,
        lo: LocalDate,
        end: LocalDate,
    ): List<RuleOutput> {
        val times = window.times()
        val out = mutableListOf<RuleOutput>()
        var cursor = lo
        while (cursor <= end) {
            times.filter { it.existsOn(cursor) }.mapTo(out) { RuleOutput(cursor, it) }
            cursor = cursor.plusDays(1)
        }
        return out
    }

    // A wall time exists on a date iff it isn't in a spring-forward gap (gaps shift).
    private fun LocalTime.existsOn(date: LocalDate): Boolean {
        val wall = LocalDateTime(date, this)
        // A wall time inside a spring-forward gap converts to an instant that reads back as a
        // different wall time, so the comparison fails.
        return wall.toInstant(clock.timeZone).toLocalDateTime(clock.timeZone) == wall
    }

    override fun occursOn(date: LocalDate?): Boolean {
        if (date == null) return false
        return positionsBetween(date, date).isNotEmpty()
    }

    override fun _occurrencesBetween(windowStartDate: LocalDate?, windowEndDate: LocalDate?): List<LocalDate>? {
        if (windowStartDate == null || windowEndDate == null) return null
        return positionsBetween(windowStartDate, windowEndDate).map { it.date }.distinct()
    }

    override fun _nextOccurrence(previousDate: LocalDate?): LocalDate? {
        val lo = (previousDate ?: eventStartDate.plusDays(-1)).plusDays(1)
        // A chain searches its step in whole days plus two, so the window always covers at least
        // one step; for example, 90000 s gives 1 + 2 = 3 days.
        val reach = when (val expr = expression) {
            is TimeExpression.Chain -> (expr.stepSeconds / SECONDS_PER_DAY).toInt() + 2
            is TimeExpression.Interval -> 2
        }
        // positionsBetween clamps to >= eventStartDate; the search window does too.
        return positionsBetween(maxOf(lo, eventStartDate), maxOf(lo, eventStartDate).plusDays(reach))
            .firstOrNull()?.date
    }

    override fun ruleToNL(): String = when (val expr = expression) {
        is TimeExpression.Chain -> "every ${expr.every.count(expr.unit.name.lowercase())}"
        is TimeExpression.Interval ->
            "every ${expr.every.count(expr.unit.name.lowercase())} from ${expr.start} to ${expr.end}"
    }

    /**
     * Builds the readable unit: 1 gives "hour", and 3 gives "3 hours".
     */
    private fun Int.count(unit: String): String = if (this == 1) unit else "$this $unit" + "s"

    companion object {
        // Midnight wall-clock time; its instant is computed in clock.timeZone.
        private val MIDNIGHT = LocalTime(0, 0)
        private const val SECONDS_PER_DAY = 86_400L

        /** See [TimeExpression.matches]. */
        fun matches(input: String): Boolean = TimeExpression.matches(input)

        /** True when any clause or `{}` member of the composition denotes clock time
         *  rather than days. */
        fun appearsIn(dslRule: String): Boolean = splitTopLevel(dslRule).any { clause ->
            val body = clause.removePrefix("!")
            // A `{}` group is split into its members, and each member's intersection operands are
            // then checked on their own.
            val groupMembers = if (GroupedRule.matches(body)) {
                splitTopLevel(body.removePrefix("{").removeSuffix("}"))
            } else {
                listOf(body)
            }
            groupMembers.any { member ->
                IntersectionRule.operandsOf(member.removePrefix("!")).any { matches(it) }
            }
        }
    }
}
