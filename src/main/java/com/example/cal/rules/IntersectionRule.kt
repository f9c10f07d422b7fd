/*
 * Splits rule text on a top-level operator, builds one sub-rule per operand through ruleFactory,
 * and matches a date only when every operand matches it. If any operand names exact occurrence
 * positions, matching works on positions. The first such operand's positions are kept only when
 * every other timed operand yields the same position and every day operand occurs on its date.
 * Otherwise the first operand supplies candidate dates and the remaining operands filter them.
 * Forward and backward scans stop at a fixed day horizon.
 */
package com.example.cal.rules

import com.example.cal.AbstractRule
import com.example.cal.PositionRule
import com.example.cal.RuleOutput
import com.example.cal.SelectorRef
import com.example.cal.extensions.minusDays
import com.example.cal.extensions.plus
import kotlinx.datetime.LocalDate

class IntersectionRule(
    ruleText: String,
    eventStartDate: LocalDate,
    private val ruleFactory: (String, LocalDate) -> AbstractRule,
) : AbstractRule(ruleText, eventStartDate), PositionRule {

    /**
     * These getters read subRules on each access, so declaring them above subRules causes no
     * initialization-order problem.
     */
    private val anchor: AbstractRule get() = subRules.first()
    private val filters: List<AbstractRule> get() = subRules.drop(1)

    /**
     * Kotlin runs initializers in declaration order, so this validation runs before subRules calls
     * ruleFactory. For example, "A __&__ " splits into "A" and "", and fails the empty-operand
     * check.
     */
    init {
        val operands = operandsOf(this.ruleText)
        require(operands.size >= 2) { "IntersectionRule requires at least two operands: $ruleText" }
        require(operands.all { it.isNotEmpty() }) { "IntersectionRule has an empty operand: $ruleText" }
        // A `!` may only negate the whole intersection, not a single operand.
        require(operands.none { it.startsWith("!") }) {
            "Operands of an intersection must not be negated; apply ! to the whole intersection instead: $ruleText"
        }
    }

    private val subRules: List<AbstractRule> =
        operandsOf(this.ruleText).map { ruleFactory(it, eventStartDate) }

    // Operands that name exact occurrence positions.
    private val timed: List<PositionRule> get() = subRules.filterIsInstance<PositionRule>().filter { it.namesOccurrences }

    /**
     * When true, occursOn, _occurrencesBetween and ruleToNL all switch to position-based logic.
     */
    override val namesOccurrences: Boolean get() = timed.isNotEmpty()

    override fun positionsBetween(start: LocalDate, end: LocalDate): List<RuleOutput> {
        if (!namesOccurrences) {
            // With no timed operand, each checked date occurrence is wrapped as a position.
            return _occurrencesBetweenChecked(start, end)?.map { RuleOutput(it) } ?: emptyList()
        }
        // Intersect on the exact timed position, then require every day-operand
        // to fall on that date.
        val otherPositions = timed.drop(1).map { rule ->
            rule.positionsBetween(start, end).toSet()
        }
        // Day operands are checked only by date. A timed operand's positions are compared by
        // equality through set membership over the same window.
        val daysOperands = subRules.filterNot { it is PositionRule && it.namesOccurrences }
        return timed.first().positionsBetween(start, end).filter { position ->
            otherPositions.all { position in it } && daysOperands.all { it.occursOn(position.date) }
        }
    }

    override fun occursOn(date: LocalDate?): Boolean {
        if (date == null || notInWindow(date, date)) return false
        // A one-day window reuses the position intersection for a single date.
        if (namesOccurrences) return positionsBetween(date, date).isNotEmpty()
        return subRules.all { it.occursOn(date) }
    }

    override fun _occurrencesBetween(windowStartDate: LocalDate?, windowEndDate: LocalDate?): List<LocalDate>? {
        // The position path needs both bounds, so an open-ended window falls back to
        // anchor-and-filter.
        if (namesOccurrences && windowStartDate != null && windowEndDate != null) {
            // Several positions can share a date, so duplicates are removed.
            return positionsBetween(windowStartDate, windowEndDate).map { it.date }.distinct()
        }
        return anchor._occurrencesBetweenChecked(windowStartDate, windowEndDate)
            ?.filter { day -> filters.all { it.occursOn(day) } }
    }

    override fun _nextOccurrence(previousDate: LocalDate?): LocalDate? {
        if (previousDate == null) return null
        // Bounding the scan means an intersection that never matches returns null rather than
        // stepping through anchor dates without end.
        val horizon = previousDate.plus(SCAN_HORIZON_DAYS)
        var candidate = anchor._nextOccurrence(previousDate)
        while (candidate != null && candidate <= horizon) {
            if (filters.all { it.occursOn(candidate) }) return candidate
            candidate = anchor._nextOccurrence(candidate)
        }
        return null
    }

    override fun _lastOccurrence(nextDate: LocalDate?): LocalDate? {
        if (nextDate == null) return null
        // Mirrors _nextOccurrence, walking backward from nextDate down to the horizon.
        val horizon = nextDate.minusDays(SCAN_HORIZON_DAYS)
        var candidate = anchor._lastOccurrence(nextDate)
        while (candidate != null && candidate >= horizon) {
            if (filters.all { it.occursOn(candidate) }) return candidate
            candidate = anchor._lastOccurrence(candidate)
        }
        return null
    }

    override fun ruleToNL(): String {
        if (namesOccurrences) {
            // Timed operands are listed first and day operands after them, each with its first
            // character lowercased.
            val (timedParts, dayParts) = subRules.partition { it is PositionRule && it.namesOccurrences }
            return (timedParts + dayParts).joinToString(", ") { rule ->
                rule.ruleToNL().replaceFirstChar { it.lowercase() }
            }
        }
        val anchorNl = anchor.ruleToNL()
        val filtersNl = filters.map { rule -> rule.ruleToNL().replaceFirstChar { it.lowercase() } }
        // With filters "on Monday" and "in May", the clause is "on Monday and in May". With three
        // filters a, b and c, it is "a, b and c".
        val clause = when (filters.size) {
            1 -> filtersNl.single()
            else -> filtersNl.dropLast(1).joinToString(", ") + " and " + filtersNl.last()
        }
        return "$anchorNl that falls on $clause"
    }

    override fun selectors(): Set<SelectorRef> {
        val result = mutableSetOf<SelectorRef>()
        subRules.forEach { result += it.selectors() }
        return result
    }

    companion object {
        /** Separates the operands of an intersection in rule text. */
        const val OPERATOR = "__&__"
        const val SCAN_HORIZON_DAYS = 18263

        /** Is [ruleText] an `A & B` intersection rather than a single rule? */
        fun isIntersection(ruleText: String): Boolean = operandsOf(ruleText.removePrefix("!")).size >= 2

        /**
         * Split [ruleText] on the top-level [OPERATOR], skipping any occurrence
         * inside parentheses or braces. With no top-level operator this is just
         * the whole rule as a single operand.
         */
        fun operandsOf(ruleText: String): List<String> {
            val parts = mutableListOf<String>()
            var depth = 0
            var start = 0
            var i = 0
            while (i < ruleText.length) {
                // Depth tracks nesting. A closing bracket at depth 0 is ignored, so depth never
                // goes negative. "A __&__ (B __&__ C)" yields "A" and "(B __&__ C)".
                when (ruleText[i]) {
                    '{', '(' -> depth++
                    '}', ')' -> if (depth > 0) depth--
                }
                if (depth == 0 && ruleText.startsWith(OPERATOR, i)) {
                    parts += ruleText.substring(start, i).trim()
                    // The index jumps past the whole operator, so its characters are not
                    // rescanned.
                    i += OPERATOR.length
                    start = i
                } else {
                    i++
                }
            }
            // The last operand is always added, so text with no operator returns a one-element
            // list, and empty text returns one empty operand.
            parts += ruleText.substring(start).trim()
            return parts
        }
    }
}
