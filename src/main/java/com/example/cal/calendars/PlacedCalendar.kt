/*
 * A calendar that gives a CalendarSystem for a given GeoPoint.
 */
package com.example.cal.calendars

import com.example.cal.GeoPoint

interface PlacedCalendar : CalendarSystem {
    fun at(place: GeoPoint): CalendarSystem
}
