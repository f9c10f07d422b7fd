package com.example.cal.ics

import kotlinx.datetime.LocalDate

/**
 * A recurrence prepared for ICS export: an optional [rrule] together with
 * explicit RDATE/EXDATE lists, covering occurrences up to [horizonEnd].
 */
data class RecurrenceExport(
    val dtStart: LocalDate,
    val rrule: IcsRRule?,
    /** Dates exported as RDATE. */
    val rDates: List<LocalDate>,
    /** Dates exported as EXDATE. */
    val exDates: List<LocalDate>,
    /** Last date covered by the export. */
    val horizonEnd: LocalDate,
    val fidelity: ExportFidelity,
    /** Free-text notes about the export. */
    val notes: List<String> = emptyList(),
)
