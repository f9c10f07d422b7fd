package com.example.cal.ics

import com.example.cal.CategoryDateProvider
import com.example.cal.GeoPoint
import com.example.cal.RuleClock
import com.example.cal.RuleFactory
import com.example.cal.WeekConfig
import com.example.cal.event.EventEngine
import com.example.cal.rules.GroupedRule
import com.example.cal.rules.LimitRule
import com.example.cal.rules.SingleDateRule
import com.example.cal.rules.utils.Bounds
import com.example.cal.rules.utils.GroupBounds
import com.example.cal.rules.utils.splitTopLevel
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone

/**
 * Converts the Cal DSL grammar into an iCalendar recurrence.
 *
 * `RuleFactory` builds the rules and `EventEngine` enumerates them. Rules that
 * [NativeRRuleMapper] can express export as an `RRULE`; anything else falls
 * back to enumerating concrete occurrence dates within the given horizon.
 */
object DslToRRule {

    /** The DSL's month tokens and their month numbers. */
    private val MONTH_NUMBERS = mapOf(
        "Jan" to 1, "Feb" to 2, "Mar" to 3, "Apr" to 4, "May" to 5, "Jun" to 6,
        "Jul" to 7, "Aug" to 8, "Sep" to 9, "Oct" to 10, "Nov" to 11, "Dec" to 12
    )

    /**
     * Translates one rule set into a [RecurrenceExport]: an `RRULE` when native,
     * concrete dates when not.
     *
     * @param until optional series end date.
     * @param count optional occurrence cap.
     * @param horizonEnd the overall expansion horizon; no exported occurrence
     *   lies after it.
     */
    fun translate(
        dslRule: String,
        startDate: LocalDate,
        horizonEnd: LocalDate,
        weekConfig: WeekConfig = WeekConfig(),
        categoryDateProvider: CategoryDateProvider? = null,
        until: LocalDate? = null,
        count: Int? = null,
        place: GeoPoint? = null,
        away: ((LocalDate) -> GeoPoint?)? = null,
        zoneOn: ((LocalDate) -> TimeZone?)? = null
    ): RecurrenceExport {
        val ctx = Context(startDate, horizonEnd, weekConfig, categoryDateProvider, place, away, zoneOn)
        val parts = ctx.buildableParts(splitTopLevel(dslRule))
        val classified = ctx.classify(parts)

        // Nothing repeats (every rule is a date, or there is no rule): there is
        // nowhere for a series bound to attach.
        if (classified.hasNoRepeat()) return ctx.single(classified)

        // The window ends at the earliest of the horizon, `until` and the
        // occurrence the cap lands on.
        val countEnd = count?.let { ctx.nthOccurrence(classified.texts(), it) }
        // horizonEnd is always present, so min() never sees an empty list. When the n-th
        // occurrence cannot be found, countEnd is null and the cap does not shorten the window.
        val windowEnd = listOfNotNull(horizonEnd, until, countEnd).min()

        // If the engine fails, the export falls back to the single start date; the failure is
        // already in the notes.
        val actualDates = ctx.engineDates(classified.texts(), windowEnd) ?: return ctx.single(classified)
        // Native is tried first, then the split, then enumeration. seriesEnds tells withGroupEnd
        // that a call-level bound will be applied later, so a group's COUNT cannot stand alone.
        val export = ctx.tryNative(classified, actualDates, windowEnd, seriesEnds = until != null || count != null)
            ?: ctx.trySplit(classified, actualDates, windowEnd)
            ?: return ctx.enumerated(actualDates, windowEnd, classified.blockers)

        // The call-level bound goes on last so that withEnd can keep the earliest of its own end
        // and any UNTIL a group already set.
        return ctx.withEnd(export, until, count, countEnd)
    }

    /**
     * Combines native [IcsRRule]s into one weekly `BYDAY` or monthly
     * `BYMONTHDAY` rule. Returns null when the set cannot be expressed as a
     * single rule.
     */
    internal fun mergeRRules(rules: List<IcsRRule>): IcsRRule? {
        if (rules.isEmpty()) return null
        // A single rule is returned even when it is not mergeable.
        if (rules.size == 1) return rules.single()
        if (rules.any { !it.isMergeable() }) return null
        // Any monthly member makes the merge monthly, so weekly BYDAY rules mixed with monthly
        // ones merge as monthly.
        val freq = if (rules.all { it.freq == IcsFrequency.WEEKLY }) IcsFrequency.WEEKLY
                   else IcsFrequency.MONTHLY
        val allByDay = rules.all { it.byDay.isNotEmpty() && it.byMonthDays.isEmpty() }
        val allByMonthDay = rules.all { it.byMonthDays.isNotEmpty() && it.byDay.isEmpty() }
        return when {
            // The first rule's other fields carry over. BYDAY keeps its first-seen order, while
            // BYMONTHDAY is sorted.
            allByDay -> rules.first().copy(freq = freq, byDay = rules.flatMap { it.byDay }.distinct())
            allByMonthDay -> rules.first().copy(freq = freq,
                byMonthDays = rules.flatMap { it.byMonthDays }.distinct().sorted())
            else -> null
        }
    }

    /** Whether the rule is a plain weekly or monthly rule that can be merged with others. */
    private fun IcsRRule.isMergeable(): Boolean =
        (freq == IcsFrequency.WEEKLY || freq == IcsFrequency.MONTHLY) &&
                interval == 1 &&
                bySetPos.isEmpty() &&
                byMonths.isEmpty() &&
                byWeekNos.isEmpty()

    // --- plan -----------------------------------------------------------------

    private class Context(
        val startDate: LocalDate,
        val horizonEnd: LocalDate,
        val weekConfig: WeekConfig,
        val provider: CategoryDateProvider?,
        val place: GeoPoint?,
        away: ((LocalDate) -> GeoPoint?)?,
        zoneOn: ((LocalDate) -> TimeZone?)?
    ) {
        /** The audit for an export this conversion had to degrade in some way. */
        val notes = mutableListOf<String>()

        /** The default clock with the home place, the [away] places and the [zoneOn] zones. */
        private val clock = RuleClock.DEFAULT.copy(place = place, away = away, zoneOn = zoneOn)

        /**
         * The parts of [texts] the engine can build, recording each one that was
         * left out.
         */
        fun buildableParts(texts: List<String>): List<Part> = texts.mapNotNull { text ->
            val descriptor = RuleFactory.getRuleForString(
                text, startDate, weekConfig, provider, place = place
            )
            // The part is dropped here, so later steps never see it and only this note records it.
            if (descriptor == null) {
                notes.add("'$text' is not a rule the engine can build, so it was left out")
                null
            } else {
                Part(text, descriptor.isPositive, groupShape(text))
            }
        }

        /**
         * Whether [text] is a group — `{Mon, Tue}` — and, if so, what is inside
         * it, read by splitting the brace contents of the text.
         */
        private fun groupShape(text: String): GroupShape? {
            // Bound members are removed before the positives are read. hasInnerLimit also catches
            // a `!LIMIT`.
            if (!GroupedRule.matches(text)) return null
            val members = splitTopLevel(text.removePrefix("{").removeSuffix("}"))
                .filterNot { GroupBounds.isBound(it) }
            val positives = members.filter { !it.startsWith("!") && !LimitRule.matches(it) }
            return GroupShape(
                positives = positives,
                bounds = GroupBounds.of(text),
                hasInnerNegatives = members.any { it.startsWith("!") },
                hasInnerLimit = members.any { LimitRule.matches(it.removePrefix("!")) }
            )
        }

        fun classify(parts: List<Part>): Classified {
            val positives = mutableListOf<Part>()
            val singles = mutableListOf<Part>()
            val limits = mutableListOf<Limit>()
            // This is the number of positives and singles seen when the most recent LIMIT appears.
            // Exclusions are not counted.
            var positivesBeforeLimit = 0
            var positivesAfterLimit = 0
            for (part in parts) {
                val inner = part.text.removePrefix("!")
                when {
                    // This comes before the exclusion branch so that a `!LIMIT`, which is not
                    // positive, is still read as a limit.
                    LimitRule.matches(inner) -> {
                        limits += Limit(part.text, keptMonths(part.text))
                        positivesBeforeLimit = positives.size + singles.size
                    }
                    !part.positive -> Unit      // an exclusion — no rule to transfer
                    SingleDateRule.matches(part.text) -> {
                        singles += part
                        if (limits.isNotEmpty()) positivesAfterLimit++
                    }
                    else -> {
                        positives += part
                        // Every positive or single after the first LIMIT is counted here; any such
                        // count blocks BYMONTH.
                        if (limits.isNotEmpty()) positivesAfterLimit++
                    }
                }
            }
            return Classified(parts, positives, singles, limits, positivesBeforeLimit, positivesAfterLimit)
        }

        /** The months a `LIMIT` keeps; a `!LIMIT` keeps the complement. */
        private fun keptMonths(text: String): Set<Int> {
            // This is safe only because classify calls it after LimitRule.matches. For example, a
            // captured value of Jan.Mar keeps {1, 3}, and with a leading ! it keeps the other ten
            // months.
            val months = LimitRule.REGEX.matchEntire(text.removePrefix("!"))!!.groupValues[1]
                .split(".").map { MONTH_NUMBERS.getValue(it) }.toSet()
            return if (text.startsWith("!")) (1..12).toSet() - months else months
        }

        /**
         * The occurrence the engine counts off as the [n]-th, or null when it
         * cannot be found.
         */
        fun nthOccurrence(allParts: List<String>, n: Int): LocalDate? =
            runCatching { engine(allParts).nthOccurrence(n, horizonEnd) }.getOrNull()

        /**
         * Every occurrence up to [windowEnd], sorted, or null (with a note) if
         * the engine fails to expand the rules.
         */
        fun engineDates(parts: List<String>, windowEnd: LocalDate): List<LocalDate>? = runCatching {
            // The filter holds the rule that nothing after windowEnd is exported.
            engine(parts).occurrencesBetween(startDate, windowEnd)
                .filter { it <= windowEnd }
                .sorted()
        }.getOrElse {
            notes.add("the engine could not expand the rule: ${it.message}")
            null
        }

        /** The engine over [parts], sharing this plan's clock. */
        private fun engine(parts: List<String>) =
            EventEngine("", parts, startDate, weekConfig, provider, clock)

        /** Nothing in the rule repeats, so there is nothing for a bound to attach to. */
        fun single(classified: Classified): RecurrenceExport {
            // Only an exclusion can drop the start date, so the engine is asked
            // only then.
            val startExcluded = classified.all.any { !it.positive } &&
                engineDates(classified.texts(), startDate).orEmpty().isEmpty()
            // An engine failure here leaves the list empty, so the start date is excluded and the
            // note says why.
            return RecurrenceExport(
                dtStart = startDate,
                rrule = null,
                rDates = emptyList(),
                exDates = if (startExcluded) listOf(startDate) else emptyList(),
                horizonEnd = horizonEnd,
                fidelity = ExportFidelity.SINGLE,
                notes = notes.toList()
            )
        }

        // --- the two emitted shapes -------------------------------------------

        /** A single-date export whose only date, the start date, is excluded. */
        private fun startDateExcluded(windowEnd: LocalDate) = RecurrenceExport(
            dtStart = startDate,
            rrule = null,
            rDates = emptyList(),
            exDates = listOf(startDate),
            horizonEnd = windowEnd,
            fidelity = ExportFidelity.SINGLE,
            notes = notes.toList()
        )

        /** The whole set as enumerated dates up to and including [windowEnd]. */
        fun enumerated(actualDates: List<LocalDate>, windowEnd: LocalDate, blockers: List<String>) =
            RecurrenceExport(
                dtStart = actualDates.firstOrNull() ?: startDate,
                rrule = null,
                rDates = actualDates.filterNot { it == (actualDates.firstOrNull() ?: startDate) },
                exDates = if (actualDates.isEmpty()) listOf(startDate) else emptyList(),
                horizonEnd = windowEnd,
                fidelity = ExportFidelity.ENUMERATED,
                notes = notes.apply {
                    addAll(blockers.map {
                        "$it has no RRULE form, so the dates were written out up to $windowEnd"
                    })
                    if (actualDates.isEmpty()) {
                        add("no occurrence falls before $windowEnd")
                    }
                }.toList()
            )

        // --- the native RRULE -------------------------------------------------

        fun tryNative(
            classified: Classified,
            actualDates: List<LocalDate>,
            windowEnd: LocalDate,
            seriesEnds: Boolean
        ): RecurrenceExport? {
            // nativeRRule runs before the blocker check because it is what records the blockers;
            // checking first would always see an empty list.
            val rrule = nativeRRule(classified)
            if (classified.blockers.isNotEmpty()) return null
            if (rrule == null && actualDates.isEmpty()) {
                return startDateExcluded(windowEnd)
            }

            // The dates the RRULE itself produces: the rules without exclusions,
            // each group clamped to its last day.
            val lastDays = classified.positives
                .filter { it.group != null }
                .associate { it.text to groupLastDay(it, windowEnd) }
            // Exclusions are dropped and groups are clamped to their last day, so the difference
            // from actualDates is exactly what EXDATE must remove.
            val nativeDates = engineDates(classified.nativeTexts { rruleTwin(it, lastDays[it.text]) }, windowEnd)
                ?: return null
            if (actualDates.isEmpty() && nativeDates.isEmpty()) {
                return startDateExcluded(windowEnd)
            }

            // Single dates ride in `RDATE`; dates the RRULE produces but the rule
            // set drops go to `EXDATE`.
            val dtStart = actualDates.firstOrNull() ?: nativeDates.firstOrNull() ?: startDate
            // A part that matched SingleDateRule is parsed as an ISO date. It is kept only if the
            // native expansion holds it and it is not dtStart.
            val rDates = classified.singles.map { LocalDate.parse(it.text) }
                .filter { it in nativeDates }
                .filter { it != dtStart }
                .sorted()
            // Dates before dtStart are not part of the series, so they need no EXDATE.
            val exDates = (nativeDates - actualDates.toSet()).filter { it >= dtStart }
            return withGroupEnd(
                RecurrenceExport(
                    dtStart = dtStart,
                    rrule = rrule,
                    rDates = rDates,
                    exDates = exDates,
                    horizonEnd = windowEnd,
                    fidelity = ExportFidelity.NATIVE,
                    notes = notes.toList()
                ),
                classified, lastDays, seriesEnds
            )
        }

        // --- the split --------------------------------------------------------

        /**
         * A set whose bounded groups all end inside the window: the running
         * parts become one RRULE from the first date, and the finished parts'
         * dates are written beside it.
         */
        fun trySplit(classified: Classified, actualDates: List<LocalDate>, windowEnd: LocalDate): RecurrenceExport? {
            if (classified.limits.isNotEmpty() || actualDates.isEmpty()) return null
            val (finished, running) = classified.positives.partition { part ->
                val bounds = part.group?.bounds ?: return@partition false
                // A part counts as finished only if it is a bounded group whose last day can be
                // found and lies within the window. A plain rule or an unbounded group is always
                // running.
                !bounds.isEmpty && groupLastDay(part, windowEnd)?.let { it <= windowEnd } == true
            }
            if (finished.isEmpty() || running.isEmpty()) return null
            // A running part must itself be unbounded and start inside the window.
            if (running.any { it.group?.bounds.let { b -> b != null && (b.end != null || b.count != null) } }) return null
            if (running.any { (it.group?.bounds?.start ?: startDate) > windowEnd }) return null
            val merged = mergeRRules(running.map { runningRRuleFor(it) ?: return null }) ?: return null
            // The RRULE restarts at the first exported date, which may come from a finished part.
            // A rule that takes its day or month from DTSTART would then move, so only rules that
            // name their own days pass.
            if (!merged.fallsOnTheSameDaysWherever()) return null
            val dtStart = actualDates.first()
            // The running parts' own dates, measured from the first exported date.
            val runningDates = runCatching {
                // The running parts are expanded without bounds from dtStart. Actual dates they
                // miss become RDATEs, and dates they produce that the set drops become EXDATEs.
                EventEngine("", running.map { unboundedTwin(it) }, dtStart, weekConfig, provider, clock)
                    .occurrencesBetween(dtStart, windowEnd)
                    .filter { it <= windowEnd }
                    .toSet()
            }.getOrNull() ?: return null
            val actual = actualDates.toSet()

            notes += "${finished.size} finished ${if (finished.size == 1) "part was" else "parts were"} written as dates beside the RRULE"
            return RecurrenceExport(
                dtStart = dtStart,
                rrule = merged,
                rDates = (actual - runningDates).filterNot { it == dtStart }.sorted(),
                exDates = (runningDates - actual).filter { it > dtStart }.sorted(),
                horizonEnd = windowEnd,
                fidelity = ExportFidelity.NATIVE,
                notes = notes.toList()
            )
        }

        // Unlike nativeRRuleFor, a start bound is allowed here because the split's RRULE starts at
        // the first exported date anyway.
        private fun runningRRuleFor(part: Part): IcsRRule? {
            val group = part.group ?: return NativeRRuleMapper.nativeRRuleFor(part.text, startDate, weekConfig)
            if (group.hasInnerLimit) return null
            return mergeRRules(group.positives.map {
                NativeRRuleMapper.nativeRRuleFor(it, startDate, weekConfig) ?: return null
            })
        }

        /**
         * A part's native RRULE; a group has one only when it has no start
         * bound and no inner `LIMIT`.
         */
        private fun nativeRRuleFor(part: Part): IcsRRule? {
            val group = part.group ?: return NativeRRuleMapper.nativeRRuleFor(part.text, startDate, weekConfig)
            // A start bound would need a DTSTART other than the series start, so a group with one
            // has no native form.
            if (group.bounds.start != null || group.hasInnerLimit) return null
            return mergeRRules(group.positives.map {
                NativeRRuleMapper.nativeRRuleFor(it, startDate, weekConfig) ?: return null
            })
        }

        /** The last day a bounded group reaches: its end, or its counted-off occurrence. */
        private fun groupLastDay(part: Part, windowEnd: LocalDate): LocalDate? {
            val bounds = part.group!!.bounds
            // The count is taken off the group's own expansion up to windowEnd. If it is not
            // found, it contributes nothing.
            val fromCount = bounds.count?.let { n ->
                runCatching { engine(listOf(part.text)).nthOccurrence(n, windowEnd) }.getOrNull()
            }
            // This is the earlier of the end and the counted day. When both are null, there is no
            // last day within the window.
            return listOfNotNull(bounds.end, fromCount).minOrNull()
        }

        /** A group's positives clamped to [lastDay] as an `ENDS_ON`. */
        private fun rruleTwin(part: Part, lastDay: LocalDate?): String {
            val group = part.group!!
            val bound = lastDay?.let { "ENDS_ON($it)" }
            // For example, {Mon, Tue} with last day D becomes {Mon, Tue, ENDS_ON(D)}.
            return (group.positives + listOfNotNull(bound)).joinToString(", ", "{", "}")
        }

        private fun unboundedTwin(part: Part): String =
            part.group?.positives?.joinToString(", ", "{", "}") ?: part.text

        /**
         * The whole rule set as one RRULE, or null (with a blocker recorded)
         * if anything in it has no RRULE form.
         */
        private fun nativeRRule(classified: Classified): IcsRRule? {
            // With no positives there is no RRULE to build, and only the LIMIT checks still record
            // notes or blockers.
            if (classified.positives.isEmpty()) return applyLimits(classified, null)
            // A bounded group can sit only beside other bounded groups with the same bound,
            // because one RRULE carries one COUNT or UNTIL.
            val bounded = classified.positives.filter { it.group?.bounds?.isEmpty == false }
            if (bounded.isNotEmpty()) {
                if (bounded.size != classified.positives.size) {
                    return classified.blockedBy("a bounded group beside other rules")
                }
                // One RRULE carries only one bound.
                val bounds = bounded.map { it.group!!.bounds }
                if (bounds.distinct().size > 1) {
                    return classified.blockedBy("groups with different bounds")
                }
            }
            val mapped = classified.positives.map {
                nativeRRuleFor(it) ?: return classified.blockedBy("'${it.text}'")
            }
            val merged = mergeRRules(mapped) ?: return classified.blockedBy("the combination of rules")
            return applyLimits(classified, merged)
        }

        /** Puts the first bounded group's bound on the export's RRULE as `COUNT` or `UNTIL`. */
        private fun withGroupEnd(
            export: RecurrenceExport,
            classified: Classified,
            lastDays: Map<String, LocalDate?>,
            seriesEnds: Boolean
        ): RecurrenceExport {
            // Every bounded group shares the same bounds, so the first one speaks for all of them.
            val bounded = classified.positives.firstOrNull { it.group?.bounds?.isEmpty == false }
                ?: return export
            val group = bounded.group!!
            val rrule = export.rrule ?: return export

            // `COUNT` is used only when nothing else in the file could change
            // which occurrences are counted and the RRULE starts at the group's first one.
            val countIsLossless = group.bounds.count != null && group.bounds.end == null &&
                !group.hasInnerNegatives && classified.positives.size == 1 && !seriesEnds &&
                export.exDates.isEmpty() && export.rDates.isEmpty() && classified.limits.isEmpty() &&
                runCatching { engine(listOf(bounded.text)).nextOccurrence(startDate) }.getOrNull() == export.dtStart
            if (countIsLossless) {
                return export.copy(rrule = rrule.copy(count = group.bounds.count))
            }

            // A missing or null last day means the group does not end within the window, so no
            // UNTIL is set.
            val end = lastDays[bounded.text] ?: run {
                notes += "'${bounded.text}' does not reach its end before ${export.horizonEnd}, so the end was left out"
                return export.copy(notes = notes.toList())
            }
            return export.copy(rrule = rrule.copy(until = end))
        }

        /** Applies a single `LIMIT` as `BYMONTH`, or records why it cannot be. */
        private fun applyLimits(classified: Classified, rrule: IcsRRule?): IcsRRule? {
            if (classified.limits.isEmpty()) return rrule
            // positivesBeforeLimit is zero, so the LIMIT has nothing before it to limit.
            if (classified.positivesBeforeLimit == 0) {
                notes += "'${classified.limits.first().text}' comes before every rule it could limit, so it does nothing"
                return rrule
            }
            if (classified.positivesAfterLimit > 0) {
                return classified.blockedBy("a LIMIT with rules after it")
            }
            if (classified.limits.size > 1) return classified.blockedBy("more than one LIMIT")
            // With no RRULE, a valid LIMIT has nothing to attach to, and no blocker is recorded.
            if (rrule == null) return null
            val limit = classified.limits.single()

            // BYMONTH is added only to a non-yearly rule that has none yet. For example, a weekly
            // Monday rule with LIMIT Jan.Mar gets BYMONTH 1,3.
            if (rrule.freq != IcsFrequency.YEARLY && rrule.byMonths.isEmpty()) {
                return rrule.copy(byMonths = limit.keptMonths.sorted())
            }

            return classified.blockedBy("'${limit.text}' on a yearly rule")
        }

        /** Applies a call-level `count` or `until` to the export's RRULE. */
        fun withEnd(export: RecurrenceExport, until: LocalDate?, count: Int?, countEnd: LocalDate?): RecurrenceExport {
            val rrule = export.rrule ?: return export
            // `COUNT` is used only when nothing else bounds the series and no
            // extra or excluded dates share the file.
            if (count != null && until == null && rrule.until == null
                && rrule.count == null
                && export.rDates.isEmpty() && export.exDates.isEmpty()) {
                return export.copy(rrule = rrule.copy(count = count))
            }
            // Otherwise the cap ends the series at the occurrence it lands on;
            // one not reached before the horizon is left out.
            if (count != null && countEnd == null) {
                notes += "the limit of $count occurrences is not reached before $horizonEnd, so it was left out"
            }
            // The earliest end wins. If until falls after the n-th occurrence, UNTIL becomes that
            // occurrence.
            val end = listOfNotNull(until, countEnd, rrule.until).minOrNull()
                ?: return export.copy(notes = notes.toList())
            return export.copy(rrule = rrule.copy(until = end), notes = notes.toList())
        }
    }

    /**
     * Whether the rule names its days (and, if yearly, its month) itself
     * rather than taking them from `DTSTART`.
     */
    private fun IcsRRule.fallsOnTheSameDaysWherever(): Boolean {
        // An interval above 1 counts from DTSTART, so moving DTSTART would shift the series.
        if (interval != 1) return false
        val namesItsDays = freq == IcsFrequency.DAILY ||
            byDay.isNotEmpty() || byMonthDays.isNotEmpty() || byWeekNos.isNotEmpty()
        // A yearly rule without BYMONTH takes its month from DTSTART.
        val namesItsMonth = freq != IcsFrequency.YEARLY || byMonths.isNotEmpty()
        return namesItsDays && namesItsMonth
    }

    private data class Part(val text: String, val positive: Boolean, val group: GroupShape? = null)

    /**
     * A group's inside, and the bounds around it. [positives] are its members
     * without exclusions, limits and bounds.
     */
    private data class GroupShape(
        val positives: List<String>,
        val bounds: Bounds,
        val hasInnerNegatives: Boolean,
        val hasInnerLimit: Boolean
    )

    private data class Limit(val text: String, val keptMonths: Set<Int>)

    private class Classified(
        val all: List<Part>,
        val positives: List<Part>,
        val singles: List<Part>,
        val limits: List<Limit>,
        val positivesBeforeLimit: Int,
        val positivesAfterLimit: Int
    ) {
        /** What was asked for but has no RRULE form. */
        val blockers = mutableListOf<String>()

        /**
         * This keeps exclusions and limits, because the engine needs them to produce the actual
         * dates.
         */
        fun texts() = all.map { it.text }

        /** Nothing in the rule repeats: every rule is a date, or there is none. */
        fun hasNoRepeat() = positives.isEmpty() && singles.isEmpty()

        /**
         * The rules the RRULE itself carries: positives and limits, without
         * exclusions, with each group replaced by its [twin].
         */
        fun nativeTexts(twin: (Part) -> String): List<String> =
            all.filter { it.positive || limits.any { limit -> limit.text == it.text } }
                .map { if (it.group != null) twin(it) else it.text }

        /**
         * It returns null so that callers can write `return classified.blockedBy(...)`.
         */
        fun blockedBy(what: String): IcsRRule? {
            blockers += what
            return null
        }
    }
}
