/*
 * Builds an OccurrenceRule from a rule string and start date, then prints its isPositive flag.
 */
@file:JvmName("OccurrenceRuleKt")

package com.example.cal.rules

import com.example.cal.extensions.printOutput
import kotlinx.datetime.LocalDate

fun occurrenceRuleExample(args: Array<String>) {
    val ruleString1 = "!1_Mon"
    val rule1 = OccurrenceRule(ruleString1, LocalDate(2021, 1, 1))
    // Prints isPositive for the constructed rule.
    printOutput(rule1.isPositive)
}
