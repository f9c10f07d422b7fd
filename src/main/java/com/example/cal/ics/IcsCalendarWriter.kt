/*
 * Serializes events into an iCalendar document. write wraps the VCALENDAR header and footer around
 * eventLines for each event, folds every line through IcsTextEncoding and joins them with CRLF,
 * adding a trailing CRLF. eventLines emits VEVENT properties in a fixed order. The helpers pick
 * the date-only or date-time form from allDay and startTime, and append Z when the event's zone id
 * is "UTC". All events share the one DTSTAMP.
 */
package com.example.cal.ics

import com.example.cal.RuleOutput
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime

/**
 * Minimal iCalendar (RFC 5545) writer.
 */
object IcsCalendarWriter {

    const val DEFAULT_PROD_ID = "-//Calendite//Calendite//EN"

    /** RDATE/EXDATE values are split into lines of at most this many dates. */
    private const val DATES_PER_LINE = 10
    private const val CRLF = "\r\n"
    private const val UTC = "UTC"

    /**
     * @param dtStampUtc the DTSTAMP value in UTC; it is written with a trailing `Z`.
     */
    fun write(
        events: List<IcsEvent>,
        dtStampUtc: LocalDateTime,
        prodId: String = DEFAULT_PROD_ID,
    ): String {
        // Each logical line is folded before the join, so continuation lines also end in CRLF.
        val lines = buildList {
            add("BEGIN:VCALENDAR")
            add("VERSION:2.0")
            add("PRODID:$prodId")
            add("CALSCALE:GREGORIAN")
            for (event in events) addAll(eventLines(event, dtStampUtc))
            add("END:VCALENDAR")
        }
        return lines
            .flatMap { IcsTextEncoding.fold(it) }
            .joinToString(CRLF, postfix = CRLF)
    }

    fun eventLines(event: IcsEvent, dtStampUtc: LocalDateTime): List<String> = buildList {
        add("BEGIN:VEVENT")
        add("UID:${event.uid}")
        // DTSTAMP always carries Z, whatever the event's zone.
        add("DTSTAMP:${IcsTextEncoding.formatDateTime(dtStampUtc.date, dtStampUtc.time)}Z")
        // Title, description and location are escaped; UID and PRODID are written unchanged.
        add("SUMMARY:${IcsTextEncoding.escapeText(event.title)}")
        event.description?.let { add("DESCRIPTION:${IcsTextEncoding.escapeText(it)}") }
        event.location?.let { add("LOCATION:${IcsTextEncoding.escapeText(it)}") }
        addAll(whenLines(event))
        // The rule text gets the event's start time, or null for date-only events. utcUntil then
        // adds Z to UNTIL when DTSTART has it.
        event.rrule?.let { add("RRULE:${utcUntil(it.toRRuleString(timeOrNull(event)), event)}") }
        // Each RDATE date reuses the event's start time. For example, 23 dates become three lines
        // of 10, 10 and 3.
        addAll(dateListLines("RDATE", event.rDates, timeOrNull(event), utcMark(event)))
        // Explicit occurrences carry their own times rather than the event's start time.
        addAll(occurrenceLines("RDATE", event.rOccurrences, utcMark(event)))
        addAll(dateListLines("EXDATE", event.exDates, timeOrNull(event), utcMark(event)))
        add("END:VEVENT")
    }

    /** DTSTART with an optional DURATION for timed events; date-only lines otherwise. */
    private fun whenLines(event: IcsEvent): List<String> {
        // Date-only output is used when allDay is set or startTime is null.
        val start = timeOrNull(event)
            ?: return allDayLines(event) // date-only
        return buildList {
            add("DTSTART:${IcsTextEncoding.formatDateTime(event.dtStart, start)}${utcMark(event)}")
            // Only timed events get DURATION; date-only events get DTEND instead.
            event.durationMinutes?.let { add("DURATION:${IcsTextEncoding.formatDuration(it)}") }
        }
    }

    private fun allDayLines(event: IcsEvent): List<String> = buildList {
        add("DTSTART;VALUE=DATE:${IcsTextEncoding.formatDate(event.dtStart)}")
        event.dtEnd?.let { add("DTEND;VALUE=DATE:${IcsTextEncoding.formatDate(it)}") }
    }

    /**
     * The utc suffix is used only in the date-time form; date-only values never carry Z.
     */
    private fun dateListLines(
        name: String,
        dates: List<kotlinx.datetime.LocalDate>,
        time: LocalTime?,
        utc: String = "",
    ): List<String> = dates.chunked(DATES_PER_LINE).map { chunk ->
        if (time == null) {
            "$name;VALUE=DATE:" + chunk.joinToString(",") { IcsTextEncoding.formatDate(it) }
        } else {
            "$name:" + chunk.joinToString(",") { IcsTextEncoding.formatDateTime(it, time) + utc }
        }
    }

    /**
     * Only occurrences that carry a time are written; time-less ones are dropped.
     */
    private fun occurrenceLines(
        name: String,
        occurrences: List<com.example.cal.RuleOutput>,
        utc: String,
    ): List<String> {
        // Filtering happens before chunking, so each line holds up to 10 timed occurrences.
        val timed = occurrences.filter { it.time != null }
        return timed.chunked(DATES_PER_LINE).map { chunk ->
            "$name:" + chunk.joinToString(",") {
                // time is non-null here because of the filter above.
                IcsTextEncoding.formatDateTime(it.date, it.time!!) + utc
            }
        }
    }

    private fun timeOrNull(event: IcsEvent): LocalTime? =
        if (event.allDay) null else event.startTime

    /**
     * Z is added only for timed events whose zone id is exactly "UTC".
     */
    private fun utcMark(event: IcsEvent): String =
        if (!event.allDay && event.timeZoneId == UTC) "Z" else ""

    /** UNTIL in a UTC rule gets the same Z as DTSTART. */
    private fun utcUntil(ruleText: String, event: IcsEvent): String {
        if (utcMark(event).isEmpty()) return ruleText
        // An UNTIL of eight digits, T and six digits gets Z appended; a date-only UNTIL stays
        // unchanged.
        return ruleText.replace(Regex("UNTIL=(\\d{8}T\\d{6})"), "UNTIL=$1Z")
    }
}
