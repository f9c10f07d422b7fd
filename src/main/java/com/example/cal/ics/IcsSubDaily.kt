package com.example.cal.ics

import com.example.cal.RuleOutput
import com.example.cal.time.IntervalUnit
import com.example.cal.time.TimeExpression
import kotlinx.datetime.LocalTime

/**
 * Splits an RRULE's intraday repetition out into the part the engine already understands.
 * The engine steps in whole days, so a rule that repeats several times a day is written as
 * a rule over days plus either [TimeExpression.Interval] or [TimeExpression.Chain]; this is
 * that conversion.
 */
object IcsSubDaily {
    private const val SECONDS_PER_DAY = 86400
    private const val HOUR = 3600
    private const val MINUTE = 60
    private const val SECOND = 1

    /**
     * Rewrites [event] when its rule repeats within the day, anchored on the event's start time.
     * Events without such a rule are returned unchanged; forms that cannot be expressed are refused
     * with [UnsupportedIcsRRuleException].
     */
    fun split(event: IcsEvent): IcsEvent {
        val rrule = event.rrule ?: return event
        if (!rrule.isSubDaily()) return event

        val start = event.startTime
            ?: unsupported("an all-day event cannot repeat within a day")
        if (rrule.count != null) {
            // COUNT is refused because it would count every time within a day, not days.
            unsupported("COUNT counts each time within a day, which a rule over days cannot")
        }

        // A sub-daily repeat without time BY parts becomes a chain from the start; otherwise
        // the times of the day are listed out as ticks.
        val (dayRule, ticks) = when {
            // This returns straight away. A chain needs no tick list, no single-tick shortcut and
            // no first-day exclusions.
            rrule.freq.isSubDaily() && !hasTimeParts(rrule) -> return chain(event, rrule)
            rrule.freq.isSubDaily() -> subDailyRepeat(rrule, start)
            else -> timeByParts(rrule, start)
        }

        if (ticks.isEmpty()) {
            unsupported("its BY parts leave no time in the day")
        }

        // One time per day is carried by the event's own start time.
        if (ticks.size == 1) {
            // A single time needs no expression; the rule over days at that time is enough. A time
            // before the start is no instance on the first day, so it is excluded there.
            return event.copy(rrule = dayRule, startTime = ticks.single(), exOccurrences = event.exOccurrences +
                listOfNotNull(RuleOutput(event.dtStart, ticks.single()).takeIf { ticks.single() < start }))
        }

        // Times of the expression that fall before the start on the first day are not
        // instances, so they are excluded as occurrences on DTSTART's date.
        val expression = TimeExpression.fromTicks(ticks)
            ?: unsupported("its times ${ticks.joinToString()} are not evenly spaced within the day")
        // These times use DTSTART's date, so only the first day loses the ticks before the start.
        // Later days keep every tick.
        val beforeTheFirst = expression.times()
            .filter { it < start }
            .map { RuleOutput(event.dtStart, it) }
        // Exceptions and additions that name a time become single occurrences; those that
        // name no time keep naming whole days.
        val (timedEx, dayEx) = event.exDatesAsWritten.partition { it.time != null }
        val (timedR, dayR) = event.rDatesAsWritten.partition { it.time != null }

        // If no dates were written, the existing lists stay as they are. Otherwise only the dates
        // without a time remain day-level. The start moves to the expression's earliest time.
        return event.copy(
            rrule = dayRule,
            exDates = if (event.exDatesAsWritten.isEmpty()) event.exDates else dayEx.map { it.date },
            rDates = if (event.rDatesAsWritten.isEmpty()) event.rDates else dayR.map { it.date },
            startTime = expression.times().first(),
            timeExpression = expression,
            exOccurrences = event.exOccurrences + beforeTheFirst + timedEx,
            rOccurrences = event.rOccurrences + timedR,
        )
    }

    /**
     * A repeat every [IcsRRule.interval] of the frequency's unit with no time BY parts,
     * written as a [TimeExpression.Chain] on a rule over days.
     */
    private fun chain(event: IcsEvent, rrule: IcsRRule): IcsEvent {
        // Exactly one IntervalUnit must have the frequency's seconds. If none or several match,
        // `single` throws its own exception, not UnsupportedIcsRRuleException.
        val unit = IntervalUnit.entries.single { it.seconds == rrule.freq.seconds }
        val chain = runCatching { TimeExpression.Chain(unit, rrule.interval) }
            .getOrElse { unsupported("a step under a minute is more than 1440 times a day") }

        // Exceptions and additions that name a time become single occurrences; those that
        // name no time keep naming whole days.
        val (timedExDates, plainExDates) = event.exDatesAsWritten.partition { it.time != null }
        val (timedRDates, plainRDates) = event.rDatesAsWritten.partition { it.time != null }

        return event.copy(
            rrule = daysOf(rrule),
            exDates = if (event.exDatesAsWritten.isEmpty()) event.exDates else plainExDates.map { it.date },
            rDates = if (event.rDatesAsWritten.isEmpty()) event.rDates else plainRDates.map { it.date },
            timeExpression = chain,
            exOccurrences = event.exOccurrences + timedExDates,
            rOccurrences = event.rOccurrences + timedRDates,
        )
    }

    /**
     * Whether any of the rule's parts choose among the day's times.
     */
    private fun hasTimeParts(rrule: IcsRRule): Boolean =
        rrule.byHours.isNotEmpty() || rrule.byMinutes.isNotEmpty() || rrule.bySeconds.isNotEmpty()

    /**
     * A rule that repeats over days and names times: every combination of its hours, minutes
     * and seconds, with missing parts taken from the start. The rule is returned without its
     * time parts.
     */
    private fun timeByParts(rrule: IcsRRule, start: LocalTime): Pair<IcsRRule, List<LocalTime>> {
        val hours = rrule.byHours.ifEmpty { listOf(start.hour) }
        val minutes = rrule.byMinutes.ifEmpty { listOf(start.minute) }
        val seconds = rrule.bySeconds.ifEmpty { listOf(start.second) }

        // This takes every combination. For example, BYHOUR=9,17 with BYMINUTE=0,30 and a start
        // second of 0 gives 09:00, 09:30, 17:00 and 17:30.
        val ticks = hours.flatMap { h ->
            minutes.flatMap { m ->
                seconds.map { s -> time(h, m, s) }
            }
        }.distinct().sorted()

        // The time parts are dropped because the ticks now carry them.
        return withoutTimes(rrule) to ticks
    }

    /**
     * A repeat within the day: every `freq × interval` of the day. The times are generated
     * outright, aligned to the start, and then run through the rule's time BY parts.
     * The step has to divide the day.
     */
    private fun subDailyRepeat(rrule: IcsRRule, start: LocalTime): Pair<IcsRRule, List<LocalTime>> {
        // This line is reached only for a sub-daily frequency, whose seconds are expected to be
        // non-null.
        val freqSeconds = rrule.freq.seconds!!
        val stepSeconds = rrule.interval * freqSeconds

        // A step that does not divide 86400 would land on different times each day, so no fixed
        // list of ticks could describe it. A 7-hour step (25200 s) is one example.
        if (SECONDS_PER_DAY % stepSeconds != 0) {
            unsupported("time BY parts on a step of ${rrule.interval} ${rrule.freq}, which drifts across midnight")
        }

        // Every step of the day, aligned to the start's time of day.
        val startSecondOfDay = start.toSecondOfDay()
        // Aligns the day's first tick so that the start itself is a tick. For example, a start of
        // 10:20 (37200 s) with a 2-hour step (7200 s) gives 37200 % 7200 = 1200, which is 00:20,
        // and then twelve ticks from 00:20 to 22:20.
        val first = startSecondOfDay % stepSeconds
        var ticks = (0 until SECONDS_PER_DAY / stepSeconds)
            .map { index -> LocalTime.fromSecondOfDay(first + index * stepSeconds) }

        ticks = byPart(ticks, rrule.byHours, HOUR, freqSeconds, { it.hour }) { t, v -> time(v, t.minute, t.second) }
        ticks = byPart(ticks, rrule.byMinutes, MINUTE, freqSeconds, { it.minute }) { t, v -> time(t.hour, v, t.second) }
        ticks = byPart(ticks, rrule.bySeconds, SECOND, freqSeconds, { it.second }) { t, v -> time(t.hour, t.minute, v) }

        // Several expanded ticks can meet on the same time, so duplicates are removed and the
        // ticks are ordered.
        return daysOf(rrule) to ticks.distinct().sorted()
    }

    /**
     * The rule over days that a sub-daily rule runs on: weekly with BYDAY, monthly with
     * BYMONTHDAY, otherwise daily. Only the day parts, BYMONTH, WKST and UNTIL are kept.
     */
    private fun daysOf(rrule: IcsRRule): IcsRRule {
        if (rrule.byDay.any { it.ordinal != null }) {
            unsupported("BYDAY with a position has no meaning within a day")
        }
        if (rrule.bySetPos.isNotEmpty() || rrule.byWeekNos.isNotEmpty() || rrule.byEaster.isNotEmpty()) {
            unsupported("BYSETPOS, BYWEEKNO and BYEASTER have no form on a repeat within a day")
        }

        if (rrule.byDay.isNotEmpty() && rrule.byMonthDays.isNotEmpty()) {
            unsupported("BYDAY with BYMONTHDAY on a repeat within a day has no form")
        }

        val freq = when {
            rrule.byDay.isNotEmpty() -> IcsFrequency.WEEKLY
            rrule.byMonthDays.isNotEmpty() -> IcsFrequency.MONTHLY
            else -> IcsFrequency.DAILY
        }
        return IcsRRule(
            freq = freq,
            byDay = rrule.byDay,
            byMonthDays = rrule.byMonthDays,
            byMonths = rrule.byMonths,
            wkst = rrule.wkst,
            until = rrule.until,
        )
    }

    /**
     * Narrows the candidate ticks by one part. A part at least as coarse as the step filters
     * the ticks by the value it names; a finer part expands each tick to every value it names.
     */
    private fun byPart(
        ticks: List<LocalTime>,
        values: List<Int>,
        partSeconds: Int,
        freqSeconds: Int,
        read: (LocalTime) -> Int,
        set: (LocalTime, Int) -> LocalTime,
    ): List<LocalTime> = when {
        values.isEmpty() -> ticks
        // If the part is at least as coarse as the frequency, it filters the ticks. For
        // FREQ=MINUTELY with BYHOUR=9, only ticks in hour 9 are kept. A finer part expands each
        // tick instead: FREQ=HOURLY with BYMINUTE=0,30 gives two times per hourly tick.
        partSeconds >= freqSeconds -> ticks.filter { read(it) in values }
        else -> ticks.flatMap { t -> values.mapNotNull { v -> set(t, v) } }
    }

    private fun withoutTimes(rrule: IcsRRule): IcsRRule =
        rrule.copy(byHours = emptyList(), byMinutes = emptyList(), bySeconds = emptyList())

    /**
     * An out-of-range value such as BYHOUR=24 is reported as unsupported rather than as
     * LocalTime's own error.
     */
    private fun time(hour: Int, minute: Int, second: Int): LocalTime = runCatching {
        LocalTime(hour, minute, second)
    }.getOrElse { unsupported("$hour:$minute:$second is not a time") }

    private fun unsupported(why: String): Nothing =
        throw UnsupportedIcsRRuleException("Repeating within a day: $why")
}
