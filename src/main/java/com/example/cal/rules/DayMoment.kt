package com.example.cal.rules

import com.example.cal.GeoPoint
import com.example.cal.extensions.plusDays
import com.example.cal.rules.utils.astronomy.MoonEvents
import com.example.cal.rules.utils.astronomy.SunEvents
import kotlin.math.roundToInt
import kotlin.time.Instant
import kotlinx.datetime.FixedOffsetTimeZone
import kotlinx.datetime.LocalDate
import kotlinx.datetime.UtcOffset

/**
 * Named points in the solar/lunar day. [on] computes the instant this moment
 * falls on a date at a place; [fromToken] resolves a canonical name or one of
 * its synonyms to the enum value.
 */
enum class DayMoment(vararg val synonyms: String) {
    SUNRISE,
    MIDDAY("MADHYAHNA"),
    AFTERNOON("APARAHNA"),
    SUNSET("PRADOSH"),
    MIDNIGHT("NISHITA"),
    MOONRISE("CHANDRODAYA"),
    ;

    fun on(date: LocalDate, place: GeoPoint): Instant? {
        // This is handled before the sun lookups, whose null would otherwise discard it. 360°
        // spans 86400 s, giving 240 s per degree, so longitude 75 gives +05:00.
        if (this == MOONRISE) {
            // Moonrise is computed in local mean time: a fixed offset of
            // longitude × 240 seconds.
            val lmtOffset = FixedOffsetTimeZone(
                UtcOffset(seconds = (place.longitude * 240).roundToInt()),
            )
            return MoonEvents.crossings(
                date, lmtOffset, place, true,
            ).firstOrNull()
        }

        val rise = SunEvents.sunrise(date, place.latitude, place.longitude) ?: return null
        // Returning here skips the sunset lookup, so SUNRISE survives a missing sunset.
        if (this == SUNRISE) return rise
        val set = SunEvents.sunset(date, place.latitude, place.longitude) ?: return null

        return when (this) {
            // This branch is unreachable here and is listed only so the when stays exhaustive.
            SUNRISE, MOONRISE -> rise
            SUNSET -> set
            // Rise 06:00 and set 18:00 give 12:00.
            MIDDAY -> rise + (set - rise) / 2
            // This is 70% of daylight: rise 06:00 and set 18:00 give 14:24.
            AFTERNOON -> rise + (set - rise) * 0.7
            // Midpoint from sunset to the next day's sunrise: set 18:00 and next rise 06:00 give
            // 00:00. A missing next sunrise gives null.
            MIDNIGHT -> set + ((SunEvents.sunrise(date.plusDays(1), place.latitude, place.longitude)
                ?: return null) - set) / 2
        }
    }

    /**
     * fromToken matches names and synonyms exactly and case-sensitively; an unknown token gives
     * null.
     */
    companion object {
        /** Canonical names and synonyms — both spellings resolve to the enum. */
        fun fromToken(token: String): DayMoment? =
            entries.firstOrNull { it.name == token || token in it.synonyms }
    }
}
