/*
 * Computes the yearly date range of four seasons, three tied to Easter and one to a fixed calendar
 * rule. spanIn first checks through takes that the season has a form for the requested reckoning.
 * It then sends Advent to a fixed-date rule and derives the others from EasterCalculator's Easter
 * Sunday by day offsets. Every range is an inclusive LocalDateRange.
 */
package com.example.cal.rules.utils.season

import com.example.cal.extensions.minusDays
import com.example.cal.extensions.plusDays
import com.example.cal.rules.utils.easter.EasterCalculator
import com.example.cal.rules.utils.easter.EasterReckoning
import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateRange
import kotlinx.datetime.Month

/**
 * An enum of all "seasons" across the year that we explicitly know about.
 */
enum class Season(val token: String,
                  val readable: String,
                  /** All [EasterReckoning]s that have their form of this Season */
                  private val reckonings: Set<EasterReckoning>) {
    LENT("Lent", "Lent", setOf(EasterReckoning.WESTERN, EasterReckoning.ORTHODOX)),
    HOLY_WEEK("HolyWeek", "Holy Week", setOf(EasterReckoning.WESTERN, EasterReckoning.ORTHODOX)),
    EASTERTIDE("Eastertide", "Eastertide", setOf(EasterReckoning.WESTERN, EasterReckoning.ORTHODOX)),
    ADVENT("Advent", "Advent", setOf(EasterReckoning.WESTERN));

    fun takes(reckoning: EasterReckoning): Boolean = reckonings.contains(reckoning)
    fun spanIn(year: Int, reckoning: EasterReckoning): LocalDateRange {
        // Throws IllegalArgumentException for unsupported pairs, such as ADVENT with ORTHODOX.
        require(takes(reckoning)) { "$token has no ${reckoning.name} form" }
        // Returns before Easter is computed, because Advent does not depend on it.
        if (this == ADVENT) return adventIn(year)
        val easter: LocalDate = EasterCalculator.easterSunday(year, reckoning)
        // The else branch can only be EASTERTIDE: Easter Sunday through 49 days later, 50 days
        // inclusive.
        return when (this) {
            LENT -> {
                if (reckoning == EasterReckoning.ORTHODOX)
                    easter.minusDays(48) .. easter.minusDays(9)
                else easter.minusDays(46) .. easter.minusDays(1)
            }
            // Ends on the day before Easter, so it overlaps the last week of either Lent range.
            HOLY_WEEK -> easter.minusDays(7) .. easter.minusDays(1)
            else -> easter .. easter.plusDays(49)
        }
    }

    companion object {
        /**
         * Same exact-match lookup as NamedSpan.fromToken, returning null for an unknown token.
         */
        fun fromToken(token: String): Season? = Season.entries.firstOrNull { it.token == token }

        private fun adventIn(year: Int): LocalDateRange {
            // Advent starts on the first Sunday on or after 27 November and runs to 24 December.
            val earliest: LocalDate = LocalDate(year, Month.NOVEMBER, 27)
            val firstSunday: LocalDate =
                earliest.plusDays((DayOfWeek.SUNDAY.ordinal - earliest.dayOfWeek.ordinal + 7) % 7)
            // With a start between 27 Nov and 3 Dec, Advent lasts 22 to 28 days inclusive.
            return firstSunday .. LocalDate(year, Month.DECEMBER, 24)
        }
    }
}
