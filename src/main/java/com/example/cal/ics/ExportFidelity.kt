package com.example.cal.ics

/**
 * How an exported schedule is represented: as a native recurrence rule, as enumerated
 * occurrences, or as a single event.
 */
enum class ExportFidelity { NATIVE, ENUMERATED, SINGLE }
