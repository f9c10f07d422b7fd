/*
 * Exercises the iCalendar pipeline on a weekly Berlin meeting and a yearly all-day event. The
 * tests cover parsing into events, turning RRULEs into rule text, expanding occurrences and
 * splitting rules that repeat within a day. They also cover exporting rule text back to RRULEs and
 * writing and re-reading ICS text. Every parse passes its zone explicitly, Berlin unless UTC is
 * under test.
 */
package com.example.cal.ics

import com.example.cal.RuleOutput
import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Import, rule text, expansion and export of iCalendar data, with the parse zone passed explicitly. */
class IcsTest {

    private val berlin = TimeZone.of("Europe/Berlin")

    /**
     * Wraps each event's lines in VEVENT, wraps the whole in VCALENDAR, and joins the lines with
     * CRLF.
     */
    private fun calendar(vararg events: List<String>) =
        (listOf("BEGIN:VCALENDAR", "VERSION:2.0") +
            events.flatMap { listOf("BEGIN:VEVENT") + it + "END:VEVENT" } + "END:VCALENDAR").joinToString("\r\n")

    /**
     * Mondays and Wednesdays from 09:30 to 09:45 in Berlin through January 2024, without 17
     * January, with an escaped comma and a ten-minute alarm.
     */
    private val standup = listOf(
        "UID:standup-1", "SUMMARY:Team standup",
        "DTSTART;TZID=Europe/Berlin:20240108T093000", "DTEND;TZID=Europe/Berlin:20240108T094500",
        "RRULE:FREQ=WEEKLY;BYDAY=MO,WE;UNTIL=20240131T225959Z",
        "EXDATE;TZID=Europe/Berlin:20240117T093000", "LOCATION:Room 4\\, 2nd floor",
        "BEGIN:VALARM", "ACTION:DISPLAY", "TRIGGER:-PT10M", "END:VALARM",
    )
    /**
     * An all-day event that repeats every year from 15 March 2024.
     */
    private val bday = listOf("UID:bday-1", "DTSTART;VALUE=DATE:20240315", "DTEND;VALUE=DATE:20240316", "RRULE:FREQ=YEARLY")

    private fun parsed() = IcsCalendarParser.parse(calendar(standup, bday), berlin)

    private fun rule(text: String) = IcsRRuleParser.parse(text, berlin)

    private fun d(text: String) = LocalDate.parse(text)

    @Test
    fun parse() {
        val (s, b) = parsed()
        // DTEND minus DTSTART gives 15 minutes.
        assertEquals(listOf(d("2024-01-08"), LocalTime(9, 30), 15, "Europe/Berlin"), listOf(s.dtStart, s.startTime, s.durationMinutes, s.timeZoneId))
        // UNTIL at 22:59:59Z is 23:59:59 in Berlin, which is still 31 January.
        assertEquals(IcsRRule(IcsFrequency.WEEKLY, byDay = listOf(ByDayEntry(null, DayOfWeek.MONDAY), ByDayEntry(null, DayOfWeek.WEDNESDAY)), until = d("2024-01-31")), s.rrule)
        assertEquals(listOf(d("2024-01-17")), s.exDates)
        // The backslash-escaped comma comes back as a plain comma.
        assertEquals("Room 4, 2nd floor", s.location)
        // TRIGGER:-PT10M becomes minus ten minutes, anchored at the start.
        assertEquals(listOf(IcsAlarm(IcsAlarmAction.Display, -10, IcsAlarmAnchor.Start)), s.alarms)
        // VALUE=DATE makes the event all-day, with dates and no times.
        assertEquals(listOf(true, d("2024-03-15"), d("2024-03-16"), IcsRRule(IcsFrequency.YEARLY)), listOf(b.allDay, b.dtStart, b.dtEnd, b.rrule))
    }

    @Test
    fun dateTimeForms() {
        fun p(params: String, value: String) = IcsDateTime.parse(params, value, berlin)
        // A DATE value keeps neither a time nor a zone.
        assertEquals(IcsDateTime(d("2024-03-15"), null, null), p("VALUE=DATE", "20240315"))
        assertEquals(IcsDateTime(d("2024-02-01"), LocalTime(0, 59, 59), "UTC"), p("", "20240131T235959Z"))
        // 03:30 in New York is 09:30 in Berlin, and the declared zone is kept.
        assertEquals(IcsDateTime(d("2024-01-08"), LocalTime(9, 30), "America/New_York"), p("TZID=America/New_York", "20240108T033000"))
        // An unknown TZID that follows another parameter leaves the time as written.
        assertEquals(IcsDateTime(d("2024-01-08"), LocalTime(3, 30), "No/Such"), p("X-A=1;TZID=No/Such", "20240108T033000"))
        // A value with no zone at all is floating and is kept as written, seconds included.
        assertEquals(IcsDateTime(d("2024-01-08"), LocalTime(9, 30, 15), null), p("", "20240108T093015"))
        // A period, a dashed date and month 13 all give null.
        for (bad in listOf("20240108T090000Z/20240108T100000Z", "2024-01-08", "20241308")) assertNull(p("", bad), bad)
    }

    @Test
    fun rruleToRuleText() {
        val (s, b) = parsed()
        // BYDAY gives one rule per day, and each EXDATE becomes a negated date.
        assertEquals(listOf("Mon", "Wed", "!2024-01-17"), s.rrule!!.toDslRules(s.exDates))
        assertEquals(listOf("Yearly"), b.rrule!!.toDslRules(b.exDates))
        // Ordinal BYDAY entries keep their sign: the second Monday and the last Friday.
        assertEquals(listOf("2Mon", "-1Fri"), rule("FREQ=MONTHLY;BYDAY=2MO,-1FR").toDslRules())
        // A yearly BYDAY inside a BYMONTH becomes an OF form.
        assertEquals(listOf("-1__Sun__OF__Mar"), rule("FREQ=YEARLY;BYMONTH=3;BYDAY=-1SU").toDslRules())
        // BYEASTER=-2 names the Easter feast two days before Easter Sunday.
        assertEquals(listOf("Easter(GOOD_FRIDAY)"), rule("FREQ=YEARLY;BYEASTER=-2").toDslRules())
        // BYWEEKNO has no rule form and is refused.
        assertFailsWith<UnsupportedIcsRRuleException> { rule("FREQ=YEARLY;BYWEEKNO=20;BYDAY=MO").toDslRules() }
    }

    @Test
    fun expansion() {
        val (s, b) = parsed()
        val today = d("2024-01-10")
        // Every Monday and Wednesday of January 2024 except the 17th.
        assertEquals(
            listOf("2024-01-08", "2024-01-10", "2024-01-15", "2024-01-22", "2024-01-24", "2024-01-29", "2024-01-31").map(::d),
            IcsRecurrenceExpander.expand(s, today, berlin).dates,
        )
        assertEquals(listOf(d("2024-03-15"), d("2025-03-15")), IcsRecurrenceExpander.expand(b, today, berlin).dates)
        // An EXRULE that misses the start leaves it; New York's 21:00 is 03:00 the next day in Berlin.
        val exRule = listOf("UID:r", "DTSTART:20240108T090000", "RRULE:FREQ=DAILY;UNTIL=20240112", "EXRULE:FREQ=WEEKLY;BYDAY=WE")
        val twiceOnMondays = listOf("UID:h", "DTSTART;TZID=America/New_York:20240108T090000", "RRULE:FREQ=HOURLY;INTERVAL=12;BYDAY=MO")
        val (r, h) = IcsCalendarParser.parse(calendar(exRule, twiceOnMondays), berlin)
        // Daily from 8 to 12 January, minus Wednesday the 10th.
        assertEquals(listOf("2024-01-08", "2024-01-09", "2024-01-11", "2024-01-12").map(::d), IcsRecurrenceExpander.expand(r, today, berlin).dates)
        // 09:00 and 21:00 in New York are 15:00 on Monday and 03:00 on Tuesday in Berlin, so each
        // Monday brings two dates.
        assertEquals(listOf("2024-01-08", "2024-01-09", "2024-01-15", "2024-01-16").map(::d), IcsRecurrenceExpander.expand(h, today, berlin).dates.take(4))
    }

    /** Also the caller's way to a rule that repeats within a day (fault 3: `split` was unreachable). */
    @Test
    fun subDailySplit() {
        val event = IcsCalendarParser.parse(calendar(listOf("UID:x", "DTSTART:20240108T090000", "RRULE:FREQ=DAILY;BYHOUR=9,17")), berlin).single()
        // split moves BYHOUR into a time expression and leaves the RRULE as a plain daily rule.
        val split = IcsSubDaily.split(event)
        assertEquals("FREQ=DAILY", split.rrule!!.toRRuleString())
        // The hours 9 and 17 become every 8 hours from 09:00 to 17:00.
        assertEquals("Hourly8(09:00..17:00)", split.timeExpression.toString())
        assertEquals(listOf("Day"), split.rrule!!.toDslRules())
        val early = IcsCalendarParser.parse(calendar(listOf("UID:y", "DTSTART:20240108T090000", "RRULE:FREQ=DAILY;BYHOUR=7")), berlin).single()
        // 07:00 on the first day comes before DTSTART's 09:00, and it is listed as an excluded
        // occurrence.
        assertEquals(listOf(RuleOutput(d("2024-01-08"), LocalTime(7, 0))), IcsSubDaily.split(early).exOccurrences)
    }

    @Test
    fun dslExport() {
        val export = DslToRRule.translate("Mon, Wed, !2024-01-17", d("2024-01-08"), horizonEnd = d("2026-01-10"), until = d("2024-01-31"))
        // Weekly days that fit in one RRULE count as native, and the excluded date goes to EXDATE.
        assertEquals(ExportFidelity.NATIVE, export.fidelity)
        assertEquals(listOf(d("2024-01-17")), export.exDates)
        assertEquals("FREQ=WEEKLY;BYDAY=MO,WE;UNTIL=20240131", export.rrule!!.toRRuleString())
        // The group's first Monday is excluded, so COUNT=3 from the 15th would run one Monday past its end.
        val moved = DslToRRule.translate("{Mon, ENDS_AFTER(3)}, !2024-01-08", d("2024-01-08"), horizonEnd = d("2026-01-10"))
        // The export starts on 15 January and ends on the 22nd, the group's third Monday.
        assertEquals(d("2024-01-15") to "FREQ=WEEKLY;BYDAY=MO;UNTIL=20240122", moved.dtStart to moved.rrule!!.toRRuleString())
        val limited = DslToRRule.translate("{Mon, ENDS_AFTER(3)}, LIMIT(Jan)", d("2024-01-22"), horizonEnd = d("2026-01-10"))
        // LIMIT(Jan) becomes BYMONTH=1, and UNTIL is the third Monday counted from 22 January.
        assertEquals("FREQ=WEEKLY;BYMONTH=1;BYDAY=MO;UNTIL=20240205", limited.rrule!!.toRRuleString())
    }

    @Test
    fun writerAndUtcRoundTrip() {
        // The wanted lines include DTSTART and EXDATE as bare wall times and UNTIL at the start's
        // time of day; filter keeps only those, so their order is checked while other lines are
        // ignored.
        val lines = IcsCalendarWriter.write(parsed(), LocalDateTime(2024, 1, 10, 12, 0)).split("\r\n")
        val wanted = listOf(
            "BEGIN:VCALENDAR", "VERSION:2.0", "DTSTART:20240108T093000", "DURATION:PT15M",
            "RRULE:FREQ=WEEKLY;BYDAY=MO,WE;UNTIL=20240131T093000", "EXDATE:20240117T093000",
            "DTSTART;VALUE=DATE:20240315", "DTEND;VALUE=DATE:20240316", "RRULE:FREQ=YEARLY", "END:VCALENDAR",
        )
        assertEquals(wanted, lines.filter { it in wanted })
        // The last line is empty because the output ends with CRLF.
        assertEquals("", lines.last())
        val goodFriday = IcsCalendarParser.parse(calendar(listOf("UID:g", "DTSTART;VALUE=DATE:20240329", "RRULE:FREQ=YEARLY;BYEASTER=-2")), berlin)
        // BYEASTER survives writing.
        assertTrue("RRULE:FREQ=YEARLY;BYEASTER=-2" in IcsCalendarWriter.write(goodFriday, LocalDateTime(2024, 1, 10, 12, 0)).split("\r\n"))

        val utc = listOf(
            "UID:u", "SUMMARY:Sync", "DTSTART:20240108T093000Z", "DURATION:PT30M",
            "RRULE:FREQ=DAILY;UNTIL=20240112T093000Z", "EXDATE:20240110T093000Z",
        )
        val event = IcsCalendarParser.parse(calendar(utc), TimeZone.UTC)
        // A Z start parsed in UTC reports the zone as UTC.
        assertEquals("UTC", event.single().timeZoneId)
        // Writing and then parsing again gives an equal list of events.
        assertEquals(event, IcsCalendarParser.parse(IcsCalendarWriter.write(event, LocalDateTime(2024, 1, 10, 12, 0)), TimeZone.UTC))
    }

    /** Fault 1: `+2MO` threw, so the event came in without its rule. */
    @Test
    fun plusSignedByDay() {
        val event = IcsCalendarParser.parse(calendar(listOf("UID:p", "DTSTART;VALUE=DATE:20240108", "RRULE:FREQ=MONTHLY;BYDAY=+2MO")), berlin).single()
        // A plus-signed ordinal parses as the plain number.
        assertEquals(listOf(ByDayEntry(2, DayOfWeek.MONDAY)), event.rrule?.byDay)
    }

    /** Fault 2: two BYMONTHDAY values slipped past the BYSETPOS guard and were dropped. */
    @Test
    fun bySetPosRefusesSeveralMonthDays() {
        assertFailsWith<UnsupportedIcsRRuleException> {
            // BYSETPOS with two BYMONTHDAY values has no rule form and is refused.
            rule("FREQ=MONTHLY;BYDAY=MO;BYMONTHDAY=1,15;BYSETPOS=1").toDslRules()
        }
    }

    @Test
    fun weekdaysEverySecondWeekStayWeekly() {
        // INTERVAL=2 gives each weekday a 2 suffix, while with interval 1 the five weekdays
        // collapse to WD.
        assertEquals(listOf("Mon2", "Tue2", "Wed2", "Thu2", "Fri2"), rule("FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,TU,WE,TH,FR").toDslRules())
        assertEquals(listOf("WD"), rule("FREQ=WEEKLY;BYDAY=MO,TU,WE,TH,FR").toDslRules())
    }

    @Test
    fun foldKeepsAnEmojiWhole() {
        // "SUMMARY:" plus 66 ASCII characters is 74 octets, so the 4-byte emoji would straddle the
        // 75-octet fold.
        val title = "x".repeat(66) + "\uD83C\uDF89 party"
        val event = IcsCalendarParser.parse(calendar(listOf("UID:e", "SUMMARY:$title", "DTSTART;VALUE=DATE:20240315")), berlin)
        val written = IcsCalendarWriter.write(event, LocalDateTime(2024, 1, 10, 12, 0)).encodeToByteArray().decodeToString()
        // Every folded line must fit in 75 UTF-8 bytes.
        assertTrue(written.split("\r\n").all { it.encodeToByteArray().size <= 75 })
        // Unfolding restores the title exactly, with the emoji whole.
        assertEquals(title, IcsCalendarParser.parse(written, berlin).single().title)
    }
}
