/*
 * Defines four time units whose string form is exactly the constant name.
 */
package com.example.cal.enums

enum class TimeUnit {
    DAY,
    WEEK,
    MONTH,
    YEAR;

    override fun toString(): String {
        return when (this) {
            DAY -> "DAY"
            WEEK -> "WEEK"
            MONTH -> "MONTH"
            YEAR -> "YEAR"
        }
    }

    companion object {
        /**
         * Matches case-sensitively against the toString forms, so "day" gives null rather than
         * throwing.
         */
        fun fromString(timeUnit: String): TimeUnit? {
            return when (timeUnit) {
                "DAY" -> DAY
                "WEEK" -> WEEK
                "MONTH" -> MONTH
                "YEAR" -> YEAR
                else -> null
            }
        }
    }
}
