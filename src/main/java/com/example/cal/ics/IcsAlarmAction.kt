package com.example.cal.ics

/**
 * VALARM ACTION. Values other than DISPLAY, AUDIO and EMAIL map to [Other].
 */
enum class IcsAlarmAction {
    Display,
    Audio,
    Email,
    /**
     * Catch-all: any unrecognised ACTION value maps here instead of being rejected.
     */
    Other,
}
