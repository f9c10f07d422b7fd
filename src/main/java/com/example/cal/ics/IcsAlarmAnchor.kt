package com.example.cal.ics

/**
 * Which end of an event the VALARM trigger offset is measured from (the TRIGGER's
 * RELATED parameter). [Start] is the default.
 */
enum class IcsAlarmAnchor {
    /**
     * Used unless the duration TRIGGER carries RELATED=END.
     */
    Start,
    End,
}
