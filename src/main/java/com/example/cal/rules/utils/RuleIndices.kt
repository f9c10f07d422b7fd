package com.example.cal.rules.utils

import kotlinx.datetime.LocalDate

/**
 * Parses an index expression as used by nth-occurrence rules.
 * Indices are 1-based; zero is illegal, negatives count from the end.
 *
 * Grammar (parenthesised):
 *  - `2`          -> [2]
 *  - `(2)`        -> [2]            a singleton group is the singleton set
 *  - `(2..5)`     -> [2, 3, 4, 5]   a contiguous range
 *  - `(1.3.5)`    -> [1, 3, 5]      a sparse set
 */
fun parseRuleIndices(raw: String, ruleName: String): List<Int> {
    val text = raw.trim()
    if (!text.startsWith("(")) {
        // Bare number, e.g. "-1" -> [-1].
        return listOf(
            text.toIntOrNull() ?: throw IllegalArgumentException("Invalid $ruleName index: $raw")
        ).also {
            // "0" is rejected here; other values, including negatives, pass.
            if (it.first() == 0) throw IllegalArgumentException("$ruleName index is 1-based; 0 is not a valid position: $raw")
        }
    }
    require(text.endsWith(")")) { "Unterminated index group in $ruleName: $raw" }
    val inner = text.substring(1, text.length - 1)

    // Range syntax is tried before set syntax, so "(1..3.5)" is a range with a non-integer bound
    // and is rejected.
    if (".." in inner) {
        val bounds = inner.split("..")
        // E.g. "(1..3..5)" splits into three parts and fails.
        require(bounds.size == 2) { "Malformed range in $ruleName: $raw" }
        val start = bounds[0].trim().toIntOrNull()
        val end = bounds[1].trim().toIntOrNull()
        require(start != null && end != null) { "Range bounds must be integers in $ruleName: $raw" }
        require(start != 0 && end != 0) { "$ruleName index is 1-based; 0 is not a valid position: $raw" }
        // Range endpoints must share a sign; mixed signs go in a set.
        require((start > 0) == (end > 0)) {
            "Range endpoints must share a sign in $ruleName: $raw (use a set for mixed signs)"
        }
        // "(-3..-1)" -> [-3, -2, -1]; "(-1..-3)" fails here.
        require(start <= end) { "Range start must not exceed end in $ruleName: $raw" }
        return (start..end).toList()
    }

    // Empty members are dropped, so "(1.3.)" -> [1, 3], while "()" leaves an empty set and fails
    // below.
    return inner.split(".").map { it.trim() }.filter { it.isNotEmpty() }
        .map { it.toIntOrNull() ?: throw IllegalArgumentException("Invalid set member '$it' in $ruleName: $raw") }
        .also { require(it.isNotEmpty()) { "Empty index set in $ruleName: $raw" } }
        .also {
            if (it.any { it == 0 }) {
                throw IllegalArgumentException("$ruleName index is 1-based; 0 is not a valid position: $raw")
            }
        }
}

/**
 * An index `i` picks candidate `i-1` when positive (1-based), or the
 * `i`-th-from-end when negative; indices beyond either end are skipped.
 */
fun selectByIndices(candidates: List<kotlinx.datetime.LocalDate>, indices: List<Int>): List<kotlinx.datetime.LocalDate> {
    // Sorting makes indices follow date order, whatever order the candidates arrive in.
    val sorted = candidates.sorted()
    // Results follow the order of indices and keep duplicates, so "(1.1)" yields the first date
    // twice.
    return indices.mapNotNull { i ->
        val position = if (i > 0) i - 1 else sorted.size + i
        if (position < 0 || position >= sorted.size) null else sorted[position]
    }
}
