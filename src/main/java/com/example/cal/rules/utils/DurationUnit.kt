package com.example.cal.rules.utils

/**
 * Units accepted in duration clauses.
 */
enum class DurationUnit {
    /**
     * These names must match DURATION_REGEX exactly, because parseDuration calls valueOf on the
     * matched text.
     */
    Minute, Hour, Day, Week, Month, Year
}
