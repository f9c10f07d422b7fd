package com.example.cal.rules

import com.example.cal.AbstractRule
import com.example.cal.PositionRule
import com.example.cal.RuleClock
import com.example.cal.RuleOutput
import com.example.cal.extensions.minusDays
import com.example.cal.extensions.plusDays
import kotlin.math.abs
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime

// Moves each timed occurrence of the inner rule by a number of minutes.
// Occurrences without a time are dropped.
//
// Shifts chain: `root` is the innermost non-shifted rule, and `totalMinutes` the
// sum of all shifts.
//
// Arithmetic is done on the instant in the clock's time zone, then converted
// back to wall-clock time.
class TimeShiftedRule(
    ruleText: String,
    eventStartDate: LocalDate,
    private val base: AbstractRule,
    val minutes: Int,
    private val clock: RuleClock
) : AbstractRule(ruleText, eventStartDate), PositionRule {
    /**
     * Nested shifts collapse onto the innermost non-shifted rule, so positions are always taken
     * from that rule and moved once by the summed shift.
     */
    private val root: AbstractRule = (base as? TimeShiftedRule)?.root ?: base

    /**
     * Example: "+P1Hour" applied on top of "-P30Minute" gives 60 + (-30) = 30 minutes.
     */
    val totalMinutes: Int = minutes + ((base as? TimeShiftedRule)?.totalMinutes ?: 0)

    companion object {
        private const val MINUTES_PER_DAY = 24 * 60

        private const val SEARCH_STEP_DAYS = 31
        private const val SEARCH_MONTHS = 13

        // Inner rule text, sign, then "P" joined directly to digits and unit: "...+P10Hour".
        val REGEX = Regex("^(.+)([+-])P(\\d+)(Hour|Minute)$")

        // Parses the number and range-checks it together.
        fun minutesOf(count: String, unit: String): Int? {
            val value = count.toIntOrNull() ?: return null
            // Hours are capped at 23, so the largest hour shift is 1380 minutes. The regex only
            // admits digits, so the value is never negative, and toIntOrNull returns null on
            // overflow.
            return if (unit == "Hour") value.takeIf { it < 24 }?.let { it * 60 }
            else value.takeIf { it < MINUTES_PER_DAY }
        }
    }

    init {
        require(minutes != 0) {
            "A shift of zero moves nothing: drop the shift instead: $ruleText"
        }
        // Each part passes minutesOf on its own, but two chained shifts can still add up to a day
        // or more, so the sum is checked here.
        require(abs(totalMinutes) < MINUTES_PER_DAY) {
            "A shift of a day or more means nothing for a rule that happens every day: $ruleText"
        }
        // A shift needs timed occurrences to move.
        require(root is PositionRule && root.namesOccurrences) {
            "Only a rule with times can move by hours or minutes: $ruleText"
        }
    }

    override fun positionsBetween(start: LocalDate, end: LocalDate): List<RuleOutput> {
        val effectiveStart = maxOf(start, eventStartDate)
        if (effectiveStart > end) return emptyList()

        val tz = clock.timeZone
        // Widen by a day on each side: a shift of up to a day can pull an instant
        // into or out of the window through a day boundary.
        return (root as PositionRule)
            .positionsBetween(effectiveStart.minusDays(1), end.plusDays(1))
            .mapNotNull { position ->
                val time = position.time
                if (time != null) {
                    // Shifting the instant rather than the wall-clock time means a shift across a
                    // daylight-saving change counts elapsed minutes, so the wall-clock difference
                    // can differ from the shift.
                    LocalDateTime(position.date, time)
                        .toInstant(tz)
                        .plus(totalMinutes.toDuration(DurationUnit.MINUTES))
                        .toLocalDateTime(tz)
                } else null
            }
            // Keep only what falls in the window after shifting.
            .filter { it.date in effectiveStart..end }
            .map { RuleOutput(it.date, it.time) }
            .distinct()
            .sorted()
    }

    override fun occursOn(date: LocalDate?): Boolean =
        date != null && positionsBetween(date, date).isNotEmpty()

    override fun _occurrencesBetween(windowStartDate: LocalDate?, windowEndDate: LocalDate?): List<LocalDate>? {
        if (windowStartDate == null || windowEndDate == null) return null
        // Several timed occurrences on one day yield that date once.
        return positionsBetween(windowStartDate, windowEndDate).map { it.date }.distinct()
    }

    // Searches consecutive 31-day windows after the previous date, up to 13 of them.
    override fun _nextOccurrence(previousDate: LocalDate?): LocalDate? {
        val after = (previousDate ?: eventStartDate.minusDays(1)).plusDays(1)
        var from = maxOf(after, eventStartDate)
        repeat(SEARCH_MONTHS) {
            // Results are sorted, so the first one is the earliest. The search spans at most 13 ×
            // 31 = 403 days.
            positionsBetween(from, from.plusDays(SEARCH_STEP_DAYS - 1)).firstOrNull()?.let {
                return it.date
            }
            from = from.plusDays(SEARCH_STEP_DAYS)
        }
        return null
    }

    override fun ruleToNL(): String {
        // Example: -90 gives "1 hour 30 minutes before".
        val magnitude = abs(totalMinutes)
        val amount = listOfNotNull(
            (magnitude / 60).takeIf { it > 0 }?.let { if (it == 1) "1 hour" else "$it hours" },
            (magnitude % 60).takeIf { it > 0 }?.let { if (it == 1) "1 minute" else "$it minutes" }
        ).joinToString(" ")
        val side = if (totalMinutes < 0) "before" else "after"
        val innerText = root.ruleToNL().removePrefix("at ")

        // For an intersection, the shifted time can land on a different day than
        // the named days, so say so.
        if (root is IntersectionRule) {
            val fixedTime = innerText.substringBefore(", ")
            // With no ", " this gives an empty string, and the text falls back to the plain form
            // below.
            val calendarPart = innerText.substringAfter(", ", "")
            if (calendarPart.isNotEmpty()) {
                val otherDay = if (totalMinutes > 0) "the next day" else "the day before"
                return "$amount $side $fixedTime on $calendarPart, which can fall on $otherDay"
            }
        }
        return "$amount $side $innerText"
    }
}
