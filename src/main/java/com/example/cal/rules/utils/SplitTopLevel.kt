package com.example.cal.rules.utils

/**
 * Split a rule into its inputs: the commas at the top level, not the ones inside brackets or
 * braces. Manual dates are stripped first, and empty segments are dropped.
 */
fun splitTopLevel(rule: String): List<String> {
    val rule = ManualDates.strip(rule)
    if (rule.isEmpty()) return listOf()

    val segments = mutableListOf<String>()
    val current = StringBuilder()
    var depth = 0

    for (c in rule) {
        when (c) {
            '(', '{' -> {
                depth++
                current.append(c)
            }

            ')', '}' -> {
                // Clamping at zero keeps a stray ')' from making later top-level commas look
                // nested. An unclosed '(' keeps every later comma inside the last segment.
                depth = maxOf(0, depth - 1)
                current.append(c)
            }

            ',' ->
                if (depth == 0) {
                    // Blank segments are skipped, so "a, ,b" yields ["a", "b"].
                    segments.addTrimmed(current)
                    current.clear()
                } else {
                    current.append(c)
                }

            else -> current.append(c)
        }
    }

    segments.addTrimmed(current)
    return segments
}

private fun MutableList<String>.addTrimmed(builder: StringBuilder) {
    val segment = builder.toString().trim()
    if (segment.isNotEmpty()) add(segment)
}
