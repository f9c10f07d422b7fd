/*
 * Converts ISO-8601 duration text to whole minutes. One parser is unsigned and accepts days, hours
 * and minutes; the other keeps a sign and also accepts weeks and seconds.
 */
package com.example.cal.ics

/**
 * "P1DT2H30M" gives 1440 + 120 + 30 = 1590. Text outside this form gives null, and so does a zero
 * total, so "P", "PT" and "PT0M" all return null.
 */
internal fun parseIsoDurationMinutes(value: String): Int? {
    val match = Regex("^P(?:(\\d+)D)?(?:T(?:(\\d+)H)?(?:(\\d+)M)?)?$").matchEntire(value.trim())
        ?: return null
    val days = match.groupValues[1].toIntOrNull() ?: 0
    val hours = match.groupValues[2].toIntOrNull() ?: 0
    val minutes = match.groupValues[3].toIntOrNull() ?: 0
    val total = days * 24 * 60 + hours * 60 + minutes
    return total.takeIf { it > 0 }
}

/**
 * ISO-8601 durations allow weeks and seconds (RFC 5545 DURATION; TRIGGER reuses the same grammar).
 * Returns signed minutes so callers keep the before/after (`-PT15M`) distinction.
 */
internal fun parseSignedIsoDurationMinutes(value: String): Int? {
    val trimmed = value.trim()
    val negative = trimmed.startsWith("-")
    val body = trimmed.removePrefix("-").removePrefix("+")
    val match = Regex(
        "^P(?:(\\d+)W)?(?:(\\d+)D)?(?:T(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?)?$",
    ).matchEntire(body) ?: return null
    val weeks = match.groupValues[1].toIntOrNull() ?: 0
    val days = match.groupValues[2].toIntOrNull() ?: 0
    val hours = match.groupValues[3].toIntOrNull() ?: 0
    val minutes = match.groupValues[4].toIntOrNull() ?: 0
    val seconds = match.groupValues[5].toIntOrNull() ?: 0
    // Seconds are truncated to whole minutes, so "PT90S" gives 1. "P1W" gives 10080, and "-PT15M"
    // gives -15. A leading "+" is accepted, and a zero total is returned as 0, not null.
    val total = (weeks * 7 + days) * 24 * 60 + hours * 60 + minutes + seconds / 60
    return if (negative) -total else total
}
