package com.example.cal.ics

/**
 * Accumulates one VALARM block's reminder. ACTION defaults to DISPLAY when absent. The
 * trigger offset and anchor come only from a duration TRIGGER; an absolute
 * VALUE=DATE-TIME trigger is skipped, so without a duration trigger [build] returns null.
 */
internal class AlarmBuilder {
    private var action: IcsAlarmAction = IcsAlarmAction.Display
    private var offsetMinutes: Int? = null
    private var anchor: IcsAlarmAnchor = IcsAlarmAnchor.Start

    /**
     * Only ACTION and TRIGGER are read. A repeated ACTION replaces the earlier one, and a later
     * duration TRIGGER replaces the earlier offset.
     */
    fun consume(line: String) {
        val property = IcsProperty.parse(line) ?: return
        when (property.name) {
            "ACTION" -> action = when (property.value.trim().uppercase()) {
                "DISPLAY" -> IcsAlarmAction.Display
                "AUDIO" -> IcsAlarmAction.Audio
                "EMAIL" -> IcsAlarmAction.Email
                else -> IcsAlarmAction.Other
            }

            "TRIGGER" -> {
                if (property.params.contains("VALUE=DATE-TIME", ignoreCase = true)) return
                // The anchor only ever moves to End. A later TRIGGER without RELATED=END leaves it
                // there.
                if (property.params.contains("RELATED=END", ignoreCase = true)) {
                    anchor = IcsAlarmAnchor.End
                }
                offsetMinutes = parseSignedIsoDurationMinutes(property.value)
            }
        }
    }

    fun build(): IcsAlarm? {
        val offset = offsetMinutes ?: return null
        return IcsAlarm(action = action, triggerOffsetMinutes = offset, relatedTo = anchor)
    }
}
