package com.example.cal.ics

import com.example.cal.RuleOutput
import com.example.cal.time.TimeExpression
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime

/**
 * One parsed VEVENT.
 *
 * [rrule] is the parsed primary recurrence and [exRules] the `EXRULE` recurrences. [exDates] are
 * the `EXDATE` dates and [rDates] the `RDATE` dates. [description] is the `DESCRIPTION` value, or
 * null when the event has none.
 *
 * [timeExpression] carries the event's times within a day as a [TimeExpression]; null for an event
 * with one time a day or none.
 */
data class IcsEvent(
    val uid: String,
    val title: String,
    val dtStart: LocalDate,
    val dtEnd: LocalDate?,
    val allDay: Boolean,
    val rrule: IcsRRule?,
    val exRules: List<IcsRRule> = emptyList(),
    val exDates: List<LocalDate> = emptyList(),
    val description: String? = null,
    /** Local wall-clock start time (at [timeZoneId]); null for an all-day event. */
    val startTime: LocalTime? = null,
    /** Duration in minutes; null when not timed. */
    val durationMinutes: Int? = null,
    /** `RDATE` dates to merge as extra occurrences. */
    val rDates: List<LocalDate> = emptyList(),
    val location: String? = null,
    /** The event's VALARMs. */
    val alarms: List<IcsAlarm> = emptyList(),
    /** Zone id of the start time, or null when none was given. */
    val timeZoneId: String? = null,
    /** The times within a day as a [TimeExpression]; null for an event with one time a day or none. */
    val timeExpression: TimeExpression? = null,
    /** The `RRULE`s as [RuleOutput]s; empty if there is no RRULE. */
    val rOccurrences: List<RuleOutput> = emptyList(),
    /** The `EXRULE`s as [RuleOutput]s; see [exRules]. */
    val exOccurrences: List<RuleOutput> = emptyList(),
    /** The `EXDATE`s as [RuleOutput]s; see [exDates]. */
    val exDatesAsWritten: List<RuleOutput> = emptyList(),
    /** The `RDATE`s as [RuleOutput]s; see [rDates]. */
    val rDatesAsWritten: List<RuleOutput> = emptyList(),
    /** The `URL` property; null when absent. */
    val url: String? = null,
    /** Conference links associated with the event; empty when there are none. */
    val conferenceUrls: List<String> = emptyList(),
    /** The `CATEGORIES` labels; empty when there are none. */
    val categories: List<String> = emptyList(),
)
