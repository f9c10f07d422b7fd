package com.example.cal.rules

import com.example.cal.AbstractRule
import com.example.cal.SelectorRef
import com.example.cal.extensions.minusDays
import com.example.cal.extensions.plusDays
import com.example.cal.rules.utils.ordinal
import kotlinx.datetime.LocalDate

/**
 * "[<n>__]<inner>__AFTER__<anchor>": for each occurrence of `anchor`, the n-th
 * following occurrence of `inner` (n defaults to 1).
 */
class AfterRule(
    ruleText: String,
    eventStartDate: LocalDate,
    private val count: Int,
    private val inner: AbstractRule,
    private val anchor: AbstractRule
) : AbstractRule(ruleText, eventStartDate) {

    init {
        require(count >= 1) { "__AFTER__ counts from 1: $ruleText" }
    }

    override fun ruleToNL(): String {
        val innerNl = inner.ruleToNL().removePrefix("every ")
        val anchorNl = anchor.ruleToNL().removePrefix("every ").removePrefix("on ")
        val ordinal = if (count == 1) "the first" else "the ${ordinal(count)}"
        return "$ordinal $innerNl after $anchorNl"
    }
    override fun selectors(): Set<SelectorRef> = inner.selectors() + anchor.selectors()

    /** The count-th occurrence of inner after the given anchor date, or null if there is none. */
    private fun countedFrom(anchorDate: LocalDate): LocalDate? {
        var date: LocalDate? = anchorDate
        // Each step searches from the previous result, so with count 2 the answer is the second
        // inner occurrence after the anchor.
        repeat(count) {
            val next = inner._nextOccurrence(date)
            if (next == null) return null else date = next
        }
        return date
    }

    override fun _occurrencesBetween(windowStartDate: LocalDate?, windowEndDate: LocalDate?): List<LocalDate> {
        val start = requireNotNull(windowStartDate)
        val end = requireNotNull(windowEndDate)
        // No occurrence comes before eventStartDate.
        val windowStart = maxOf(start, eventStartDate)
        if (windowStart > end) return emptyList()
        // Several anchors can count forward to the same inner date, hence distinct. Results
        // outside the clamped window are dropped.
        return anchorsReaching(windowStart, end)
            .mapNotNull { countedFrom(it) }
            .filter { it in windowStart..end }
            .distinct()
            .sorted()
    }

    /**
     * Anchors whose counted occurrence may fall in the window: the anchors inside it
     * (before its end day) plus earlier ones, found by searching backward chunk by chunk.
     */
    private fun anchorsReaching(windowStart: LocalDate, windowEnd: LocalDate): List<LocalDate> {
        // Anchors inside the window, up to the day before its end. coerceAtLeast keeps the range
        // from inverting on a one-day window, and the final filter then drops those anchors.
        val result = anchor._occurrencesBetweenChecked(windowStart, windowEnd.minusDays(1).coerceAtLeast(windowStart))
            ?.toMutableList() // the window's end day itself is left out
            ?: mutableListOf()
        // Backward search, at most SEARCH_CHUNKS chunks. Stops once a chunk holds an
        // anchor whose counted occurrence falls before the window.
        var chunkEnd = windowStart.minusDays(1)
        repeat(SEARCH_CHUNKS) {
            // Both ends are inclusive, so a chunk covers CHUNK_DAYS + 1 = 367 days. The next chunk
            // ends the day before this one starts, so chunks never overlap.
            val chunkStart = chunkEnd.minusDays(CHUNK_DAYS)
            val anchorsInChunk = anchor._occurrencesBetweenChecked(chunkStart, chunkEnd).orEmpty()
            // Prepending keeps anchors in date order, since chunks are visited from latest to
            // earliest.
            result.addAll(0, anchorsInChunk)
            // Earlier chunks are not searched once an anchor here already counts to a date before
            // the window. A chunk with no anchors, or whose anchors all land in or after the
            // window, keeps the search going.
            if (anchorsInChunk.any { a -> countedFrom(a)?.let { it < windowStart } == true }) {
                return result.filter { it < windowEnd }
            }
            chunkEnd = chunkStart.minusDays(1)
        }
        return result.filter { it < windowEnd }
    }

    override fun _nextOccurrence(previousDate: LocalDate?): LocalDate? {
        val previous = requireNotNull(previousDate)
        // Forward search, at most SEARCH_CHUNKS chunks of CHUNK_DAYS days.
        var chunkStart = maxOf(previous.plusDays(1), eventStartDate)
        repeat(SEARCH_CHUNKS) {
            val chunkEnd = chunkStart.plusDays(CHUNK_DAYS)
            val next = _occurrencesBetween(chunkStart, chunkEnd).firstOrNull()
            if (next != null) return next
            chunkStart = chunkEnd.plusDays(1)
        }
        return null
    }

    override fun _lastOccurrence(nextDate: LocalDate?): LocalDate? {
        val next = requireNotNull(nextDate)
        var chunkEnd = next.minusDays(1)
        repeat(SEARCH_CHUNKS) {
            // Nothing occurs before eventStartDate, so searching further back would find nothing.
            if (chunkEnd < eventStartDate) return null
            val chunkStart = chunkEnd.minusDays(CHUNK_DAYS)
            val last = _occurrencesBetween(chunkStart, chunkEnd).lastOrNull()
            if (last != null) return last
            chunkEnd = chunkStart.minusDays(1)
        }
        return null
    }

    companion object {
        const val OPERATOR = "__AFTER__"

        /** Day span of one chunk in chunked occurrence searches. */
        private const val CHUNK_DAYS = 366

        /** Number of chunks a chunked search looks through. */
        private const val SEARCH_CHUNKS = 10

        /** Lookback in days, ten chunks long. */
        const val LOOKBACK_DAYS = 3660

        private val COUNT = Regex("^(\\d+)__(.+)$")

        /**
         * Splits "[<n>__]<inner>__AFTER__<anchor>" into its parts; n=1 when there is no
         * count prefix. Both sides must be non-empty and must not start with "!".
         */
        fun split(input: String): Triple<Int, String, String>? {
            val index = topLevelIndexOf(input, OPERATOR)
            if (index < 0) return null
            val first = input.substring(0, index)
            val second = input.substring(index + OPERATOR.length).trim()
            val match = COUNT.matchEntire(first)
            // A count too large for Int falls back to 1 while its prefix is still stripped. A
            // count of 0 passes here and is rejected by the init check.
            val count = match?.groupValues?.get(1)?.toIntOrNull() ?: 1
            val inner = (match?.groupValues?.get(2) ?: first).trim()
            if (inner.isEmpty() || second.isEmpty() ||
                inner.startsWith("!") || second.startsWith("!")) return null
            return Triple(count, inner, second)
        }

        fun matches(input: String): Boolean = split(input) != null

        private fun topLevelIndexOf(text: String, token: String): Int {
            var depth = 0
            for (i in text.indices) {
                when (text[i]) {
                    '(', '{' -> depth++
                    ')', '}' -> depth--
                }
                // The operator only matches outside parentheses and braces, so one inside a nested
                // group belongs to that group.
                if (depth == 0 && text.startsWith(token, i)) return i
            }
            return -1
        }

        /** Strips one pair of parentheses that encloses the whole text. */
        fun unbracketed(text: String): String {
            val trimmed = text.trim()
            if (!(trimmed.startsWith("(") && trimmed.endsWith(")"))) return trimmed
            var depth = 0
            for (i in trimmed.indices) {
                when (trimmed[i]) {
                    '(' -> depth++
                    ')' -> {
                        depth--
                        if (depth == 0 && i < trimmed.length - 1) return trimmed
                    }
                }
            }
            return trimmed.substring(1, trimmed.length - 1).trim()
        }
    }
}
