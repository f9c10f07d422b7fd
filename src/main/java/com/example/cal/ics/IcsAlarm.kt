package com.example.cal.ics

/**
 * One VALARM block: a reminder offset in minutes relative to its owning event's start or
 * end. Built by [AlarmBuilder] from the block's ACTION/TRIGGER lines.
 */
data class IcsAlarm(
    val action: IcsAlarmAction,
    val triggerOffsetMinutes: Int,
    val relatedTo: IcsAlarmAnchor = IcsAlarmAnchor.Start,
)
