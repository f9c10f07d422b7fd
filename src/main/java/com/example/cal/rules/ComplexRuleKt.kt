/*
 * Builds three ComplexRule cases starting 2025-01-01 and prints their occurrences in fixed
 * windows, plus one next-occurrence lookup.
 */
package com.example.cal.rules

import com.example.cal.extensions.printOutput

import kotlinx.datetime.LocalDate

fun complexRuleExample() {
    // Single index
    val rule1 = ComplexRule("2__WD__OF__MONTH", LocalDate(2025, 1, 1))
    println(rule1._occurrencesBetweenChecked(LocalDate(2025, 1, 2), LocalDate(2025, 12, 28)))
    printOutput(rule1._nextOccurrence(LocalDate(2025, 1, 2)))

    // Set of indices
    val rule2 = ComplexRule("(1.3.5)__WD__OF__MONTH", LocalDate(2025, 1, 1))
    // Indices 1, 3 and 5 pick those ranks within each month's sorted inner dates; a month with
    // fewer inner dates simply yields fewer results.
    println(rule2._occurrencesBetweenChecked(LocalDate(2025, 1, 1), LocalDate(2025, 2, 28)))

    // Range of indices
    val rule3 = ComplexRule("(1..5)__Tag(Work)__OF__MONTH", LocalDate(2025, 1, 1))
    println(rule3._occurrencesBetweenChecked(LocalDate(2025, 1, 1), LocalDate(2025, 1, 31)))
}
