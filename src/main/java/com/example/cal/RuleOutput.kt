package com.example.cal

import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime

/**
 * One occurrence value: a date, optionally qualified by a time of day.
 * [toString] is canonical — `2024-03-07` or `2024-03-07T04:10`.
 */
data class RuleOutput(
    /** The calendar date of the occurrence. */
    val date: LocalDate,
    /** The time of day of the occurrence, or `null` for a plain (date-only) occurrence. */
    val time: LocalTime? = null,
) : Comparable<RuleOutput> {
    /**
     * Sorts by [date], then time-less before time-qualified, then by [time].
     */
    override fun compareTo(other: RuleOutput): Int =
        compareBy<RuleOutput> { it.date }
            .thenBy(nullsFirst()) { it.time }
            .compare(this, other)

    /**
     * Must stay in step with parse, which splits the text on its first 'T'.
     */
    override fun toString(): String = if (time == null) date.toString() else "${date}T$time"

    companion object {
        /**
         * Parser for the canonical forms [toString] emits — a date alone, or a
         * date and a time joined by `T`.
         *
         * @throws IllegalArgumentException if [text] is neither form.
         */
        fun parse(text: String): RuleOutput {
            val datePart = text.substringBefore('T')
            // Without a 'T', substringAfter returns the whole text, so this check is what keeps a
            // date-only input time-less.
            val timePart = text.substringAfter('T').takeIf { text.contains('T') }
            return try {
                RuleOutput(
                    LocalDate.parse(datePart),
                    timePart?.let { LocalTime.parse(it) },
                )
            } catch (e: Throwable) {
                // Every parse failure surfaces as IllegalArgumentException, with the original
                // failure kept as cause.
                throw IllegalArgumentException("Not an occurrence: '$text'", e)
            }
        }

        /** Like [parse] but returns `null` instead of throwing. */
        fun parseOrNull(text: String): RuleOutput? = runCatching { parse(text) }.getOrNull()
    }
}
