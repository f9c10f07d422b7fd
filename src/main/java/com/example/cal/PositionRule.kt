package com.example.cal

import kotlinx.datetime.LocalDate

/**
 * A rule whose selected days carry 1-based position metadata.
 */
interface PositionRule {
    /** Whether this rule names the days it yields. Default true. */
    val namesOccurrences: Boolean get() = true

    /** The selected occurrences within [start]..[end], with position
     * metadata. */
    fun positionsBetween(start: LocalDate, end: LocalDate): List<RuleOutput>
}
