/*
 * Builds a daily rule starting 2021-01-01 and passes each occurrence from 1 to 5 January 2021 to
 * printOutput.
 */
@file:JvmName("DailyRuleKt")

package com.example.cal.rules

import com.example.cal.extensions.printOutput
import kotlinx.datetime.LocalDate

fun dailyRuleExample(args: Array<String>) {
    val dailyRule = DailyRule("Day", LocalDate(2021, 1, 1))
    dailyRule._occurrencesBetweenChecked(LocalDate(2021, 1, 1), LocalDate(2021, 1, 5))!!.forEach {
        printOutput("$it")
    }
}
