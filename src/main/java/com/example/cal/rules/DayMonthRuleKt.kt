/*
 * Prints a two-yearly 25 December rule's occurrences within 2023.
 */
@file:JvmName("DayMonthRuleKt")

package com.example.cal.rules

import com.example.cal.extensions.printOutput

import kotlinx.datetime.LocalDate

fun dayMonthRuleExample(args: Array<String>){
    val eventStartDate = LocalDate(2020, 12, 23)
    val ruleStartDate = LocalDate(2023, 1, 1)
    val ruleEndDate = LocalDate(2023, 12, 31)

    // Cadence counts from 2020; 2023 is three years on, off the two-year step, so no 2023 date
    // qualifies.
    val rule = DayMonthRule("25Dec2", eventStartDate)
    val occurrences = rule._occurrencesBetweenChecked(ruleStartDate, ruleEndDate)
    printOutput(occurrences)
}
