package com.example.cal.calendars

import kotlin.time.Instant

import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.toLocalDateTime

/**
 * Day boundaries at local midnight in a zone that may differ from one day to
 * another.
 */
class ZoneReckoning(private val zoneFor: (LocalDate) -> TimeZone) : DayReckoning {

    /**
     * Every date uses the same zone.
     */
    constructor(zone: TimeZone) : this({ zone })

    override fun startOf(date: LocalDate): Instant =
        date.atStartOfDayIn(zoneFor(date))

    override fun dateOf(instant: Instant): LocalDate {
        // The local date depends on the zone which depends on the local date;
        // the zone is chosen by the instant's UTC date.
        val probe = instant.toLocalDateTime(TimeZone.UTC).date
        // When the zone differs between the UTC date and the local date, the UTC date's zone
        // decides.
        return instant.toLocalDateTime(zoneFor(probe)).date
    }
}
