package com.example.cal.ics

/**
 * Frequency of a parsed calendar `RRULE`. [seconds] is non-null only for sub-daily frequencies and
 * holds the period in seconds (SECONDLY=1, MINUTELY=60, HOURLY=3600); for [DAILY] and longer it is
 * null and [isSubDaily] is false.
 */
@Suppress("MagicNumber")
enum class IcsFrequency(val seconds: Int? = null) {
    /**
     * seconds stays null from DAILY onward, so isSubDaily is false there.
     */
    SECONDLY(1), MINUTELY(60), HOURLY(3600), DAILY, WEEKLY, MONTHLY, YEARLY;

    fun isSubDaily(): Boolean = seconds != null
}
