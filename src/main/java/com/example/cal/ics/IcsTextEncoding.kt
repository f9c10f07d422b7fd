package com.example.cal.ics

import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime

/**
 * RFC 5545 text rules: escaping, line folding and value formatting.
 *
 * Everything here works on text the caller has already extracted; none of it is
 * content-line-specific.
 */
object IcsTextEncoding {
    /** RFC 5545 line-length ceiling, in octets, before a content line must be folded. */
    const val MAX_LINE_OCTETS = 75

    /**
     * Escapes a text value for a content line: backslash first (so the backslashes introduced by the
     * other escapes survive), then the structural characters. Commas and semicolons are escaped
     * unconditionally, which is always valid and keeps every value visually unambiguous.
     */
    fun escapeText(text: String): String =
        text.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,").replace("\r\n", "\\n").replace("\n", "\\n")

    /**
     * Reverses [escapeText]. `\n`/`\N` decode to a real newline; any other escaped character stands
     * for itself. A trailing lone backslash is kept literally rather than dropped.
     */
    fun unescapeText(text: String): String {
        val out = StringBuilder(text.length)
        var i = 0
        while (i < text.length) {
            val ch = text[i]
            // A backslash in last position fails this test and is appended literally.
            if (ch == '\\' && i + 1 < text.length) {
                out.append(unescaped(text[i + 1]))
                i += 2
            } else {
                out.append(ch)
                i++
            }
        }
        return out.toString()
    }

    private fun unescaped(escaped: Char): Char =
        when (escaped) {
            'n', 'N' -> '\n'
            else -> escaped
        }

    /**
     * Folds [line] into CRLF-free segments of at most 75 octets each, RFC 5545 §3.1. Every segment
     * after the first is prefixed with a single space — a space counts against the 75-octet limit, so
     * each continuation holds at most 74 content octets. The line is walked by code point and counted
     * per UTF-8 octet, so a multi-byte character is never split across a fold.
     */
    fun fold(line: String): List<String> {
        val segments = mutableListOf<String>()
        val current = StringBuilder()
        var used = 0
        var budget = MAX_LINE_OCTETS
        for (codePoint in line.codePoints().toArray()) {
            // The UTF-8 size of each code point: ASCII is 1, é is 2, 🎉 is 4.
            val ch = String(Character.toChars(codePoint))
            val size = ch.encodeToByteArray().size
            if (used + size > budget) {
                segments += current.toString()
                current.clear()
                current.append(' ')
                // The leading space is already one octet of the new segment.
                used = 1
                budget = MAX_LINE_OCTETS
            }
            current.append(ch)
            used += size
        }
        // The last segment is always added, so an empty line yields one empty segment.
        segments += current.toString()
        return segments
    }

    /** An iCalendar `DATE` value. `kotlinx-datetime` numbers months from 1, matching `MM` directly. */
    fun formatDate(date: LocalDate): String = pad(date.year, 4) + pad(date.monthNumber, 2) + pad(date.dayOfMonth, 2)

    /**
     * Local time only: no trailing Z or zone is added.
     */
    fun formatDateTime(date: LocalDate, time: LocalTime): String =
        formatDate(date) + "T" + pad(time.hour, 2) + pad(time.minute, 2) + pad(time.second, 2)

    /**
     * A `DURATION` value (RFC 5545 §3.3.6) for [totalMinutes] — days, then hours, then minutes, each
     * emitted only when non-zero, with `PT0M` for an empty span.
     */
    fun formatDuration(totalMinutes: Int): String {
        val days = totalMinutes / MINUTES_PER_DAY
        val hours = totalMinutes % MINUTES_PER_DAY / 60
        // For example, 1565 minutes gives 1 day, 1565 % 1440 / 60 = 2 hours, and 5 minutes, which
        // is P1DT2H5M.
        val minutes = totalMinutes % 60
        val time = buildString {
            if (hours > 0) append("${hours}H")
            if (minutes > 0) append("${minutes}M")
        }
        return buildString {
            append('P')
            if (days > 0) append("${days}D")
            if (time.isNotEmpty()) append('T').append(time)
            // An all-zero span is still a valid duration only if it names a unit; keep it minimal.
            if (days == 0 && time.isEmpty()) append("T0M")
        }
    }

    /**
     * This only pads and never truncates a value wider than width.
     */
    private fun pad(value: Int, width: Int): String = value.toString().padStart(width, '0')

    private const val MINUTES_PER_DAY = 24 * 60
}
