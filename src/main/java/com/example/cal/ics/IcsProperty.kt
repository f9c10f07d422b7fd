/*
 * Splits a content line at its first colon into an uppercased name, the parameter text after the
 * first semicolon, and the raw value; a line without a colon gives null.
 */
package com.example.cal.ics

/** One content line of a VEVENT, parsed into name / parameter-list / raw value. */
internal class IcsProperty private constructor(val name: String, val params: String, val value: String) {

    companion object {
        fun parse(line: String): IcsProperty? {
            val colon = line.indexOf(':')
            if (colon < 0) return null
            val left = line.substring(0, colon)
            val rawValue = line.substring(colon + 1)
            val semi = left.indexOf(';')
            // For "dtstart;tzid=X:1" this gives DTSTART, params "tzid=X" and value "1"; only the
            // name changes case.
            val name = (if (semi < 0) left else left.substring(0, semi)).uppercase()
            val params = if (semi < 0) "" else left.substring(semi + 1)
            return IcsProperty(
                name = name,
                params = params,
                value = rawValue,
            )
        }
    }
}
