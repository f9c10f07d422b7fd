/*
 * Turns numbers, weekdays, months, day types, intervals and index lists into English phrases for
 * describing rules. The helpers build on each other: ordinal supplies the suffixes for monthFreq,
 * yearFreq and occurrenceLabel, and occurrenceLabels phrases whole lists through occurrenceLabel.
 */
package com.example.cal.rules.utils

import com.example.cal.enums.MissingDayPolicy
import com.example.cal.enums.MonthCode
import kotlinx.datetime.DayOfWeek

/** "1st", "2nd", "3rd", "4th", ..., with the 11-13 exception. */
internal fun ordinal(n: Int): String {
    // Checked before n % 10 so 11, 12 and 13 (and 111, 112, ...) read "11th", "12th" and "13th"
    // rather than "11st" and so on.
    if (n % 100 in 11..13) return "${n}th"
    // Otherwise the last digit picks the suffix, e.g. 21 gives "21st", 102 gives "102nd" and 0
    // gives "0th".
    return when (n % 10) {
        1 -> "${n}st"
        2 -> "${n}nd"
        3 -> "${n}rd"
        else -> "${n}th"
    }
}

/**
 * Title-cases the enum name, e.g. MONDAY becomes "Monday".
 */
internal fun DayOfWeek.fullName(): String =
    name.lowercase().replaceFirstChar { it.uppercase() }

internal fun MonthCode.fullName(): String = when (this) {
    MonthCode.Jan -> "January"
    MonthCode.Feb -> "February"
    MonthCode.Mar -> "March"
    MonthCode.Apr -> "April"
    MonthCode.May -> "May"
    MonthCode.Jun -> "June"
    MonthCode.Jul -> "July"
    MonthCode.Aug -> "August"
    MonthCode.Sep -> "September"
    MonthCode.Oct -> "October"
    MonthCode.Nov -> "November"
    MonthCode.Dec -> "December"
}

internal fun DayType.label(): String = when (this) {
    DayType.WEEKDAY -> "weekday"
    DayType.WEEKEND -> "weekend day"
}

/**
 * Intervals of 3 and up go through ordinal, e.g. 3 gives "every 3rd month".
 */
internal fun monthFreq(interval: Int): String = when (interval) {
    1 -> "every month"
    2 -> "every other month"
    else -> "every ${ordinal(interval)} month"
}

internal fun yearFreq(interval: Int): String = when (interval) {
    1 -> "every year"
    2 -> "every other year"
    else -> "every ${ordinal(interval)} year"
}

/**
 * Negatives count from the end, so -1 is "last" and -3 is "3rd-to-last"; zero and positives go
 * straight to ordinal.
 */
internal fun occurrenceLabel(n: Int): String = when {
    n == -1 -> "last"
    n < -1 -> "${ordinal(-n)}-to-last"
    else -> ordinal(n)
}

/** Phrases a list of position indices, e.g. "2nd", "1st through 3rd", "1st and last". */
internal fun occurrenceLabels(indices: List<Int>): String {
    if (indices.size == 1) return occurrenceLabel(indices.first())
    // A run means each value is one more than the one before, e.g. [1, 2, 3] gives "1st through
    // 3rd" and [-3, -2, -1] gives "3rd-to-last through last".
    val isRange = indices.size > 1 && indices.zipWithNext().all { (a, b) -> b == a + 1 }
    return if (isRange) {
        "${occurrenceLabel(indices.first())} through ${occurrenceLabel(indices.last())}"
    } else {
        // Other lists take commas and a final "and", e.g. [1, 3, -1] gives "1st, 3rd and last".
        val labels = indices.map { occurrenceLabel(it) }
        if (labels.size == 1) labels.first()
        else labels.dropLast(1).joinToString(", ") + " and " + labels.last()
    }
}

/** Phrases the short-month fallback policies; empty for SKIP. */
internal fun shortMonthNote(policy: MissingDayPolicy): String = when (policy) {
    // Each non-empty note begins with ", " so it can follow another phrase directly.
    MissingDayPolicy.SKIP -> ""
    MissingDayPolicy.CLAMP -> ", or that month's last day where it is shorter"
    MissingDayPolicy.NEXT -> ", counting on into the next month where it is shorter"
}
