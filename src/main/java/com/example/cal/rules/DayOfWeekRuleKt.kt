/*
 * Builds an every-other-Wednesday rule and prints, one per line, each occurrence the checked
 * window query returns; the !! throws if that query gives null.
 */
@file:JvmName("DayOfWeekRuleKt")

package com.example.cal.rules

import com.example.cal.extensions.printOutput
import kotlinx.datetime.LocalDate

fun weeklyRuleExample(args: Array<String>) {
    // Example: A recurring event every other 'Wed' starting from 2021-01-01
    val rule = DayOfWeekRule(
        ruleText = "Wed2",
        eventStartDate = LocalDate(2021, 1, 1)
    )
    val dates = rule._occurrencesBetweenChecked(
        LocalDate(2024, 2, 1),
        LocalDate(2025, 3, 31)
    )!!
    dates.forEach {
        printOutput(it.toString())
    }
}
