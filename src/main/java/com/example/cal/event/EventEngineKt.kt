/*
 * Holds a helper that sorts a set of dates ascending, and an example that builds an EventEngine
 * and prints its dates over three years.
 */
@file:JvmName("EventEngineKt")

package com.example.cal.event

import com.example.cal.extensions.printOutput
import kotlinx.datetime.LocalDate
import kotlin.time.ExperimentalTime

fun sortedDates(dates: Set<LocalDate>): List<LocalDate> = dates.sortedBy { it }

@Suppress("unused")
@OptIn(ExperimentalTime::class)
fun eventEngineExample(args: Array<String>) {
    val event =
        EventEngine(
            "Christmas",
            listOf(
                "WD",
                "!Fri"
            ),
            LocalDate(2021, 12, 25)
        )
    // The range covers 2023-01-01 through 2025-12-31.
    val dates = event.occurrencesBetween(LocalDate(2023, 1, 1), LocalDate(2025, 12, 31))
    // Sorts explicitly rather than relying on the returned Set's iteration order.
    sortedDates(dates).forEach { printOutput(it.toString()) }
}
