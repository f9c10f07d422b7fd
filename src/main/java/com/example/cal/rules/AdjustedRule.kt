package com.example.cal.rules

import com.example.cal.AbstractRule
import com.example.cal.SelectorRef
import com.example.cal.extensions.minusDays
import com.example.cal.extensions.plusDays
import kotlinx.datetime.LocalDate

/**
 * `{TYPE}~{DIR}{ANCHOR}` - each ANCHOR occurrence is moved to a TYPE date
 * according to DIR, which is one of `<`, `<=`, `>`, `>=`, `=`.
 *
 * An optional leading `!` negates the TYPE.
 */
class AdjustedRule(
    ruleText: String,
    eventStartDate: LocalDate,
    private val typeRule: AbstractRule,
    private val direction: AdjustmentDirection,
    private val anchorRule: AbstractRule,
    private val negateType: Boolean = false,
) : AbstractRule(ruleText, eventStartDate) {

    init {
        // Both TYPE and ANCHOR must produce days; a LIMIT only filters them.
        require(typeRule !is LimitRule && (typeRule !is CalendarRule || typeRule.isPositive)) {
            "A LIMIT filters days, it does not produce them, so it cannot be adjusted around: $ruleText"
        }
        require(anchorRule !is LimitRule && (anchorRule !is CalendarRule || anchorRule.isPositive)) {
            "A LIMIT filters days, it does not produce them, so it cannot be an adjustment anchor: $ruleText"
        }
    }

    override fun ruleToNL(): String {
        // One date is picked per anchor, so "every Monday" reads "the first Monday", and a negated
        // type "the first non-Monday" rather than "non-every Monday".
        val typeNL = typeRule.ruleToNL().removePrefix("every ")
        val type = if (negateType) "non-$typeNL" else typeNL
        val anchor = anchorRule.ruleToNL().removePrefix("every ").removePrefix("on ")
        return when (direction) {
            AdjustmentDirection.BEFORE -> "the last $type before $anchor"
            AdjustmentDirection.ON_OR_BEFORE -> "the last $type on or before $anchor"
            AdjustmentDirection.AFTER -> "the first $type after $anchor"
            AdjustmentDirection.ON_OR_AFTER -> "the first $type on or after $anchor"
            AdjustmentDirection.NEAREST -> "the nearest $type to $anchor"
        }
    }

    override fun selectors(): Set<SelectorRef> = typeRule.selectors() + anchorRule.selectors()

    override fun _nextOccurrence(previousDate: LocalDate?): LocalDate? {
        // A null previous date is rejected with IllegalArgumentException; the search needs a
        // concrete start point.
        val previous = requireNotNull(previousDate)
        // BEFORE-style adjustments never move an anchor later, so anchors
        // at or before previousDate cannot yield anything later. The other
        // directions can, so the anchor search starts 400 days back.
        val lookback = when (direction) {
            AdjustmentDirection.BEFORE, AdjustmentDirection.ON_OR_BEFORE -> 0L
            else -> 400L
        }
        var anchorDate = anchorRule._nextOccurrence(previous.minusDays(lookback)) ?: return null
        // At most 1000 anchors are tried; if none adjusts past previous, the result is null rather
        // than an endless scan.
        repeat(1000) {
            val adjusted = adjustedDateFor(anchorDate)
            // Anchors in the lookback span can adjust to dates at or before previous, and anchors
            // near the start to dates before it; only a strictly later date from the start on counts.
            if (adjusted != null && adjusted > previous && adjusted >= eventStartDate) return adjusted
            anchorDate = anchorRule._nextOccurrence(anchorDate) ?: return null
        }
        return null
    }

    override fun _occurrencesBetween(windowStartDate: LocalDate?, windowEndDate: LocalDate?): List<LocalDate> {
        // Both window bounds are required; a null bound throws IllegalArgumentException.
        val windowStart = requireNotNull(windowStartDate)
        val windowEnd = requireNotNull(windowEndDate)
        // Anchors outside the window can adjust into it, so scan a padded
        // anchor span and keep only the adjusted dates that fall inside, from the event start on.
        val anchors = anchorRule._occurrencesBetweenChecked(windowStart.minusDays(400), windowEnd.plusDays(400))
            ?: return emptyList()
        // Different anchors can adjust to the same date, e.g. with AFTER two anchors on
        // consecutive non-TYPE days before one TYPE day, so duplicates are dropped.
        return anchors
            .mapNotNull { adjustedDateFor(it) }
            .filter { it in windowStart..windowEnd && it >= eventStartDate }
            .distinct()
            .sorted()
    }

    /** Whether the TYPE day-set contains [date] (negation applied). */
    private fun typeOccursOn(date: LocalDate): Boolean {
        val hit = typeRule.occursOn(date)
        return if (negateType) !hit else hit
    }

    /** The adjusted date for a single anchor occurrence, or null. */
    private fun adjustedDateFor(anchor: LocalDate): LocalDate? = when (direction) {
        AdjustmentDirection.BEFORE -> findBefore(anchor)
        AdjustmentDirection.ON_OR_BEFORE ->
            if (typeOccursOn(anchor)) anchor else findBefore(anchor)
        AdjustmentDirection.AFTER -> findAfter(anchor)
        AdjustmentDirection.ON_OR_AFTER ->
            if (typeOccursOn(anchor)) anchor else findAfter(anchor)
        AdjustmentDirection.NEAREST -> findNearest(anchor)
    }

    /** The nearest TYPE date before [anchor]; a negated TYPE is scanned at most 400 days back. */
    private fun findBefore(anchor: LocalDate): LocalDate? {
        // A plain TYPE uses its own search; a negated one has no such search, so days are tested
        // one at a time.
        if (!negateType) return typeRule._lastOccurrence(anchor)
        var date = anchor.minusDays(1)
        repeat(400) {
            if (!typeRule.occursOn(date)) return date
            date = date.minusDays(1)
        }
        return null
    }

    /** The nearest TYPE date after [anchor]; a negated TYPE is scanned at most 400 days forward. */
    private fun findAfter(anchor: LocalDate): LocalDate? {
        if (!negateType) return typeRule._nextOccurrence(anchor)
        var date = anchor.plusDays(1)
        repeat(400) {
            if (!typeRule.occursOn(date)) return date
            date = date.plusDays(1)
        }
        return null
    }

    /**
     * The nearest TYPE date around [anchor], the anchor itself if TYPE
     * applies there. A tie goes to the earlier date.
     */
    private fun findNearest(anchor: LocalDate): LocalDate? {
        if (typeOccursOn(anchor)) return anchor
        val before = findBefore(anchor)
        val after = findAfter(anchor)
        return when {
            before == null -> after
            after == null -> before
            else -> {
                val beforeDistance = anchor.toEpochDays() - before.toEpochDays()
                val afterDistance = after.toEpochDays() - anchor.toEpochDays()
                // Anchor on a Wednesday with TYPE days Monday and Friday: both distances are 2, so
                // Monday is returned.
                if (beforeDistance <= afterDistance) before else after
            }
        }
    }

    companion object {
        // Type: a rule call with parameters, a parenthesized expression,
        // or a named rule. The named rule must come last (alternation would
        // otherwise cut e.g. "day-of-month(1,10)" at "day").
        private const val TYPE = """[-\w@&]+\([^()]*\)|\([^()]*\)|[-\w@&]+"""

        /**
         * Groups: 1 the optional negation, 2 TYPE, 3 a direction symbol matching an
         * AdjustmentDirection, 4 the remaining text as ANCHOR.
         */
        val REGEX = Regex("^(!?)($TYPE)~([<>]=?|=)(.+)$")
    }
}
