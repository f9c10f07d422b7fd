/*
 * Builds a weekend rule, then prints its occurrences over a ten-day window from the event start
 * and whether the window's last day matches.
 */
package com.example.cal.rules

import com.example.cal.extensions.printOutput
import kotlinx.datetime.LocalDate

fun weekdayWeekendRuleExample(args: Array<String>) {
    val rule = WeekdayWeekendRule("WE", LocalDate(2021, 1, 1))
    val start = LocalDate(2021, 1, 1)
    val end = LocalDate(2021, 1, 10)
    val occurrences = rule._occurrencesBetweenChecked(start, end)
    printOutput(occurrences)
    printOutput(rule.occursOn(end))
}
