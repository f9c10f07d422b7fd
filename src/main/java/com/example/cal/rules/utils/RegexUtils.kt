/*
 * Returns the capture groups of a regex's first match in a string, logging each group; the Regex
 * overload passes its pattern text.
 */
package com.example.cal.rules.utils

import com.example.cal.RuleDiagnostics
import kotlin.text.Regex

fun getMatchingGroups(input: String?, regex: Regex) = getMatchingGroups(input, regex.pattern)
fun getMatchingGroups(input: String?, regex: String?): List<String> {
    // Null input or pattern throws; no match yields an empty list.
    val matchResult = Regex(requireNotNull(regex)).find(requireNotNull(input)) ?: return emptyList()
    val groups = mutableListOf<String>()
    for (i in 1 until matchResult.groupValues.size) {
        RuleDiagnostics.debug { "Group $i: ${matchResult.groupValues[i]}" }
        groups.add(matchResult.groupValues[i])
    }
    return groups
}
