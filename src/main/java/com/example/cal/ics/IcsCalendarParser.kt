/*
 * Parses iCalendar text into events in two passes: unfold rebuilds the logical lines, then parse
 * walks them once. A builder opens at each VEVENT start and receives every property line until the
 * matching end. While an event is open, a VALARM block gets its own builder, and its result is
 * attached to that event. Events are returned in the order their END lines appear.
 */
package com.example.cal.ics

import kotlinx.datetime.TimeZone

object IcsCalendarParser {

    fun parse(text: String, timeZone: TimeZone = TimeZone.currentSystemDefault()): List<IcsEvent> {
        val lines = unfold(text)
        val events = mutableListOf<IcsEvent>()
        // Non-null only between BEGIN:VEVENT and END:VEVENT; a second BEGIN replaces an unfinished
        // builder.
        var current: EventBuilder? = null
        var nestedDepth = 0
        var currentAlarm: AlarmBuilder? = null

        for (line in lines) {
            when {
                line == "BEGIN:VEVENT" -> current = EventBuilder(timeZone)
                line == "END:VEVENT" -> {
                    // When build returns null, that event is dropped.
                    current?.build()?.let { events += it }
                    current = null
                }
                // VALARM blocks outside an event fall through to the else branch and are not
                // parsed as alarms.
                line == "BEGIN:VALARM" && current != null -> currentAlarm = AlarmBuilder()
                line == "END:VALARM" && current != null -> {
                    currentAlarm?.build()?.let { current.addAlarm(it) }
                    currentAlarm = null
                }
                else -> {
                    val alarm = currentAlarm
                    when {
                        // An open alarm takes priority, so its properties never reach the event
                        // builder.
                        alarm != null -> alarm.consume(line)
                        current != null -> current.consume(line)
                        line.startsWith("BEGIN:") -> nestedDepth++
                        line.startsWith("END:") -> nestedDepth = (nestedDepth - 1).coerceAtLeast(0)
                    }
                }
            }
        }

        return events
    }

    /**
     * Splits on LF and strips a trailing CR, so both LF and CRLF input work. Blank lines are
     * dropped. A line starting with a space or tab loses that one character and is appended to the
     * previous line, so "SUMMARY:Lon" followed by " g" becomes "SUMMARY:Long".
     */
    private fun unfold(text: String): List<String> {
        val result = mutableListOf<String>()
        for (rawLine in text.split("\n")) {
            val line = rawLine.trimEnd('\r')
            if (line.isEmpty()) continue
            if ((line.startsWith(" ") || line.startsWith("\t")) && result.isNotEmpty()) {
                result[result.lastIndex] = result.last() + line.substring(1)
            } else {
                result += line
            }
        }
        return result
    }
}
