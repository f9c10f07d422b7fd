package com.example.cal.ics

import com.example.cal.RuleOutput
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone

/**
 * Folds one VEVENT's property lines into an [IcsEvent]. Owns the per-event mutable state
 * (UID, DTSTART, recurrence, …); unknown property names are ignored.
 */
internal class EventBuilder(private val timeZone: TimeZone) {
    private var uid: String? = null
    private var title: String? = null
    private var dtStart: IcsDateTime? = null
    private var dtEnd: IcsDateTime? = null
    private var durationMinutes: Int? = null
    private var description: String? = null
    private var location: String? = null
    private var url: String? = null
    private val conferenceUrls = mutableListOf<String>()
    private val categories = mutableListOf<String>()

    /**
     * The categories seen so far, in lowercased form, so a repeated category that differs
     * only in case isn't added twice. The stored [categories] keep the first occurrence's
     * original spelling.
     */
    private val categoryKeys = mutableSetOf<String>()
    private val rDates = mutableListOf<LocalDate>()
    private var rrule: IcsRRule? = null
    private val exRules = mutableListOf<IcsRRule>()
    private val exDates = mutableListOf<LocalDate>()
    private val exDatesAsWritten = mutableListOf<RuleOutput>()
    private val rDatesAsWritten = mutableListOf<RuleOutput>()
    private val alarms = mutableListOf<IcsAlarm>()

    /** Records a nested VALARM's already-built reminder, in source order. */
    fun addAlarm(alarm: IcsAlarm) {
        alarms += alarm
    }

    fun consume(line: String) {
        val property = IcsProperty.parse(line) ?: return
        when (property.name) {
            "UID" -> uid = property.value
            "SUMMARY" -> title = IcsTextEncoding.unescapeText(property.value)
            "DTSTART" -> dtStart = IcsDateTime.parse(property.params, property.value, timeZone)
            "DTEND" -> dtEnd = IcsDateTime.parse(property.params, property.value, timeZone)
            "DURATION" -> durationMinutes = parseIsoDurationMinutes(property.value)
            "LOCATION" -> location = IcsTextEncoding.unescapeText(property.value)
            "DESCRIPTION" -> description = IcsTextEncoding.unescapeText(property.value)
            // Repeated CATEGORIES lines are allowed and each may also carry a
            // comma-separated list, so they accumulate across the component.
            "CATEGORIES" -> addCategories(property.value)
            "URL" -> {
                val value = property.value.trim()
                // A blank URL line clears any earlier URL instead of storing an empty string.
                url = value.ifEmpty { null }
            }

            "X-GOOGLE-CONFERENCE", "X-MICROSOFT-SKYPETEAMSMEETINGURL", "CONFERENCE" -> {
                val value = property.value.trim()
                if (value.isNotEmpty()) conferenceUrls += value
            }

            "RDATE" -> {
                // Each comma-separated token is parsed with the line's shared parameters. Tokens
                // that don't parse are dropped, and the date and as-written lists always grow
                // together.
                property.value.split(",")
                    .mapNotNull { occurrenceOf(property.params, it) }
                    .forEach { output ->
                        rDates += output.date
                        rDatesAsWritten += output
                    }
            }

            "RRULE" -> rrule = runCatching { IcsRRuleParser.parse(property.value, timeZone) }.getOrNull()
            "EXDATE" -> {
                // Same rule as RDATE: unparsable tokens are dropped, keeping exDates and
                // exDatesAsWritten in step.
                property.value.split(",")
                    .mapNotNull { occurrenceOf(property.params, it) }
                    .forEach { output ->
                        exDates += output.date
                        exDatesAsWritten += output
                    }
            }

            // Collect EXRULEs; one that fails to parse is skipped.
            "EXRULE" -> runCatching { IcsRRuleParser.parse(property.value, timeZone) }
                .getOrNull()
                ?.let { exRules += it }
        }
    }

    fun build(): IcsEvent? {
        // An event without a parsable DTSTART is dropped, and every other property is optional.
        val start = dtStart ?: return null
        // All-day is decided by DTSTART alone. A date-only start makes the event all-day even if
        // DTEND carries a time.
        val isAllDay = start.time == null
        return IcsEvent(
            uid = uid ?: "",
            title = title ?: "",
            dtStart = start.date,
            dtEnd = dtEnd?.date,
            allDay = isAllDay,
            rrule = rrule,
            exRules = exRules.toList(),
            exDates = exDates.toList(),
            description = description,
            startTime = if (isAllDay) null else start.time,
            durationMinutes = if (isAllDay) {
                // All-day events carry no duration in minutes.
                null
            } else {
                // An explicit DURATION wins over the DTSTART to DTEND span, whichever line came
                // first.
                durationMinutes ?: durationBetween(start, dtEnd)
            },
            rDates = rDates.toList(),
            location = location,
            alarms = alarms.toList(),
            timeZoneId = start.declaredZone,
            exDatesAsWritten = exDatesAsWritten.toList(),
            rDatesAsWritten = rDatesAsWritten.toList(),
            url = url,
            conferenceUrls = conferenceUrls.toList(),
            categories = categories.toList(),
        )
    }

    private fun addCategories(value: String) {
        for (entry in splitOnUnescapedCommas(value)) {
            val category = IcsTextEncoding.unescapeText(entry).trim()
            if (category.isEmpty()) continue
            if (categoryKeys.add(category.lowercase())) categories += category
        }
    }

    /**
     * Splits a multi-valued (comma-separated) property value on its unescaped commas.
     * A literal comma inside a value is written as "\,", so a bare one can only be a
     * separator. The escaped span is carried through unchanged for
     * [IcsTextEncoding.unescapeText] to resolve per piece.
     */
    private fun splitOnUnescapedCommas(value: String): List<String> {
        val pieces = mutableListOf<String>()
        val current = StringBuilder()
        var index = 0
        while (index < value.length) {
            val ch = value[index]
            // An escape pair is copied whole, so an escaped comma never splits, and a trailing
            // lone backslash stays an ordinary character. For example, a\,b,c gives [a\,b, c].
            if (ch == '\\' && index + 1 < value.length) {
                current.append(ch).append(value[index + 1])
                index += 2
                continue
            }
            if (ch == ',') {
                pieces += current.toString()
                current.clear()
            } else {
                current.append(ch)
            }
            index++
        }
        // The last piece is always added, so an empty value or a trailing comma yields an empty
        // piece, which addCategories skips.
        pieces += current.toString()
        return pieces
    }

    private fun occurrenceOf(params: String, token: String): RuleOutput? {
        val dateTime = IcsDateTime.parse(params, token, timeZone)
        return dateTime?.let { RuleOutput(date = it.date, time = it.time) }
    }

    /**
     * Derives a timed event's [IcsEvent.durationMinutes] from the DTSTART→DTEND span when
     * no DURATION was given. Returns null when either end has no time or the span isn't a
     * strictly positive number of minutes.
     */
    private fun durationBetween(start: IcsDateTime, end: IcsDateTime?): Int? {
        val startTime = start.time ?: return null
        val endDateTime = end ?: return null
        val endTime = endDateTime.time ?: return null
        // Both ends count whole days plus minutes, so spans across midnight work. For example,
        // 23:30 to 00:15 the next day is 1455 - 1410 = 45.
        val startTotal = start.date.toEpochDays() * MINUTES_PER_DAY + minuteOfDay(startTime)
        val endTotal = endDateTime.date.toEpochDays() * MINUTES_PER_DAY + minuteOfDay(endTime)
        val minutes = (endTotal - startTotal).toInt()
        return if (minutes > 0) minutes else null
    }

    /**
     * Seconds are dropped, so 10:00:59 and 10:00:00 give the same minute.
     */
    private fun minuteOfDay(time: LocalTime): Int = time.hour * 60 + time.minute

    private companion object {
        const val MINUTES_PER_DAY = 1_440
    }
}
