/*
 * Computes 2024's dates for a tenth-from-last-day monthly rule without printing them.
 */
@file:JvmName("DayOfMonthRuleKt")

package com.example.cal.rules

import kotlinx.datetime.LocalDate

fun monthRuleExample(args: Array<String>) {
    val eventStartDate = LocalDate(2024, 1, 5)
    val ruleStartDate = LocalDate(2024, 1, 1)
    val ruleEndDate = LocalDate(2024, 12, 31)

    // In January -10 gives day 22 (-10+31+1).
    val rule = DayOfMonthRule("-10Month", eventStartDate)

    rule._occurrencesBetweenChecked(ruleStartDate, ruleEndDate)
}
