/*
 * Selects which half of the lunar cycle a moon rule covers.
 */
package com.example.cal.rules.utils.moon

enum class MoonCycleHalf {
    FIRST_HALF,
    SECOND_HALF,
    BOTH;

    companion object {
        /**
         * Trims and uppercases first; null or blank means BOTH, unknown text throws.
         */
        fun parse(value: String?): MoonCycleHalf = when (value?.trim()?.uppercase()) {
            "FIRST_HALF", "WAXING" -> FIRST_HALF
            "SECOND_HALF", "WANING" -> SECOND_HALF
            "BOTH", "" -> BOTH
            null -> BOTH
            else -> throw IllegalArgumentException("Invalid moon cycle half: $value")
        }
    }
}
