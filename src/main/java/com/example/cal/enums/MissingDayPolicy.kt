/*
 * Converts missing-day policies to and from text suffixes; SKIP is the default and matches null or
 * empty input.
 */
package com.example.cal.enums

enum class MissingDayPolicy {
    SKIP,
    CLAMP,
    NEXT;

    companion object {
        fun fromSuffix(suffix: String?): MissingDayPolicy {
            return when (suffix) {
                null, "" -> SKIP
                "CLAMP" -> CLAMP
                "NEXT" -> NEXT
                else -> throw IllegalArgumentException("Unknown missing-day policy: $suffix")
            }
        }

        /**
         * Wraps the name in parentheses, so CLAMP gives "(CLAMP)", while SKIP gives an empty
         * string.
         */
        fun suffixFor(policy: MissingDayPolicy): String =
            if (policy == SKIP) "" else "(${policy.name})"
    }
}
