package com.example.cal.rules.utils

import com.example.cal.rules.IntersectionRule

/**
 * Unwraps a parenthesised intersection — `(a & b)` — back to its inner clause,
 * or null when the text isn't one.
 *
 * Requires *matched* wrapping: the text must start with `(`, end with
 * `)`, and those must pair as one span (depth returns to zero only at the end).
 * `(a & b) & c` opens and closes mid-way, so it is NOT wrapped.
 */
internal object Parenthesised {
    /**
     * If [text] is a single parenthesised intersection, returns the trimmed inner
     * clause; otherwise null.
     */
    fun intersectionIn(text: String): String? {
        if (!(text.startsWith("(") && text.endsWith(")"))) return null
        // E.g. "(a) & (b)" starts and ends with parentheses, but the first one closes at index 2,
        // so it is rejected.
        if (closingOf(text) != text.length - 1) return null
        val inner = text.substring(1, text.length - 1).trim()
        // A wrapped clause that is not an intersection, such as "(x)", gives null.
        return inner.takeIf { IntersectionRule.isIntersection(it) }
    }

    /** Depth-tracking scan: the index of the char that balances index zero. */
    private fun closingOf(text: String): Int {
        var depth = 0
        text.forEachIndexed { i, c ->
            when (c) {
                '(', '{' -> depth++
                ')', '}' -> {
                    depth--
                    if (depth == 0) return i
                }
            }
        }
        // -1 never equals a valid last index, so unbalanced text is rejected.
        return -1
    }
}
