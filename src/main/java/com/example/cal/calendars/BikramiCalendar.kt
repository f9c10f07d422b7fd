package com.example.cal.calendars

import com.example.cal.GeoPoint
import com.example.cal.extensions.minusDays
import com.example.cal.extensions.plusDays
import com.example.cal.rules.DayMoment
import com.example.cal.rules.utils.astronomy.MoonPosition
import com.example.cal.rules.utils.astronomy.Sidereal
import com.example.cal.rules.utils.moon.MoonPhaseInstants
import com.example.cal.rules.utils.moon.PrincipalPhase
import kotlin.math.floor
import kotlin.time.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * The Bikrami calendar: lunar months named for the sidereal sign the sun occupies at the
 * month's new moon, with days counted from sunrise at a given place.
 *
 * A lunation in which the sun stays in one sign is **Adhika** (leap) and repeats the name.
 * A lunation in which the sun passes through two signs also carries the name of the skipped
 * (**kshaya**) month. Tithis are the moon's elongation at local sunrise, twelve degrees each.
 */
class BikramiCalendar private constructor(
    private val reckoning: Reckoning,
    private val place: GeoPoint,
) : PlacedCalendar {

    /** Amanta months run new moon to new moon; purnimanta months are joined from fortnights split at the full moon. */
    enum class Reckoning { PURNIMANTA, AMANTA }

    @Volatile private var computed: Map<Int, List<CalendarMonth>> = emptyMap()
    @Volatile private var kshaya: Map<LocalDate, MonthLabel> = emptyMap()

    override fun at(place: GeoPoint) = BikramiCalendar.at(reckoning, place)

    override val monthNames: Map<String, MonthLabel> get() = MONTH_NAMES
    override val namesHalves: Boolean get() = true

    /** The month's label, plus the name of a skipped (kshaya) month starting on the same day. */
    override fun namesOf(month: CalendarMonth): Set<MonthLabel> {
        monthsOf(month.year) // make sure the year is computed and registered
        return setOfNotNull(month.label, kshaya[month.start])
    }

    override fun monthsOf(year: Int): List<CalendarMonth> {
        computed[year]?.let { return it }
        val months = when (reckoning) {
            Reckoning.AMANTA -> amantaMonths(year)
            Reckoning.PURNIMANTA -> purnimantaMonths(year)
        }
        computed = computed + (year to months)
        return months
    }

    /** The era year whose span, from its start to the next year's start, holds [date]. */
    override fun yearOf(date: LocalDate): Int {
        var year = date.year + ERA_OFFSET
        while (yearStart(year) > date) year -= 1
        while (yearStart(year + 1) <= date) year += 1
        return year
    }

    /** Each day's tithi at sunrise; days without a sunrise at [place] are left out. */
    override fun daysOf(month: CalendarMonth): List<Pair<LocalDate, Int>> =
        (0 until month.length).mapNotNull { offset ->
            val day = month.start.plusDays(offset)
            val sunrise = DayMoment.SUNRISE.on(day, place) ?: return@mapNotNull null
            day to tithiAt(sunrise)
        }

    /** The tithi of the instant: the moon's elongation over twelve degrees each. */
    private fun tithiAt(instant: Instant): Int =
        floor(MoonPosition.elongation(instant) / 12.0).toInt() + 1

    // ——— construction ———

    /** A lunation: where it starts, where it peaks, what it names. */
    private class Lunation(val newMoon: Instant, val fullMoon: Instant, val label: MonthLabel, val alsoNamed: MonthLabel?)

    /**
     * Amanta: a month is the arc between one new moon and the next, named for the sign the new
     * moon falls in. A lunation with a kshaya name registers it on the month's first day.
     */
    private fun amantaMonths(year: Int): List<CalendarMonth> {
        val (lunations, count) = lunationsOf(year)
        return (0 until count).map { i ->
            val month = monthBetween(year, lunations[i].label, firstDayAfter(lunations[i].newMoon), firstDayAfter(lunations[i + 1].newMoon))
            lunations[i].alsoNamed?.let { named -> synchronized(this) { kshaya = kshaya + (month.start to named) } }
            month
        }
    }

    /**
     * Purnimanta: each lunation is split at its full moon. The bright half keeps the lunation's
     * name; the dark half takes the next non-leap name, unless the lunation is itself a leap one.
     * Adjacent halves with the same label that meet are joined into one month.
     */
    private fun purnimantaMonths(year: Int): List<CalendarMonth> {
        val (lunations, count) = lunationsOf(year)
        return (0 until count).flatMap { i ->
            val lunation = lunations[i]
            val darkLabel = when {
                lunation.label.leap -> lunation.label
                else -> lunations.drop(i + 1).first { !it.label.leap }.label
            }
            val fullMoonDay = firstDayAfter(lunation.fullMoon)
            val bright = monthBetween(year, lunation.label, firstDayAfter(lunation.newMoon), fullMoonDay)
            val dark = monthBetween(year, darkLabel, fullMoonDay, firstDayAfter(lunations[i + 1].newMoon))
            lunation.alsoNamed?.let { named -> synchronized(this) { kshaya = kshaya + (bright.start to named) } }
            listOf(bright, dark)
        }.fold(mutableListOf<CalendarMonth>()) { joined, half ->
            val last = joined.lastOrNull()
            if (last != null && last.label == half.label && last.start.plusDays(last.length) == half.start) {
                joined[joined.lastIndex] = last.copy(length = last.length + half.length)
            } else joined.add(half)
            joined
        }
    }

    private fun monthBetween(year: Int, label: MonthLabel, start: LocalDate, end: LocalDate) =
        CalendarMonth(year, label, start, end.toEpochDays().toInt() - start.toEpochDays().toInt())

    /**
     * The lunations from the year's first through two past the next year's first, together
     * with the number of lunations that start inside the year.
     */
    private fun lunationsOf(year: Int): Pair<List<Lunation>, Int> {
        val first = MoonPhaseInstants.lunationNear(yearStartMoment(year), PrincipalPhase.NEW)
        val next = MoonPhaseInstants.lunationNear(yearStartMoment(year + 1), PrincipalPhase.NEW)
        return (first..next + 2).map(::lunation) to (next - first)
    }

    /** Names a lunation by the sun's sign at its new moon: no sign change makes it leap, a jump of two adds a kshaya name. */
    private fun lunation(number: Int): Lunation {
        val newMoon = MoonPhaseInstants.instant(number, PrincipalPhase.NEW)
        val sign = signAt(newMoon)
        val nextSign = signAt(MoonPhaseInstants.instant(number + 1, PrincipalPhase.NEW))
        val alsoNamed = when {
            (nextSign - sign).mod(12) == 2 -> MonthLabel(monthNumberFor(sign + 1), false)
            else -> null
        }
        return Lunation(newMoon, MoonPhaseInstants.instant(number, PrincipalPhase.FULL), MonthLabel(monthNumberFor(sign), sign == nextSign), alsoNamed)
    }

    /** The first day whose local sunrise comes after [instant] — how a lunation lands on its start day. */
    private fun firstDayAfter(instant: Instant): LocalDate {
        var day = instant.toLocalDateTime(TimeZone.UTC).date.minusDays(1)
        while (true) {
            val sunrise = DayMoment.SUNRISE.on(day, place) ?: return day
            if (sunrise > instant) return day
            day = day.plusDays(1)
        }
    }

    /** The first day of [year]: the first local sunrise after the year's starting new moon. */
    private fun yearStart(year: Int): LocalDate = firstDayAfter(yearStartMoment(year))

    /** The first new moon of the matching Gregorian year whose sun stands in Meena. */
    private fun yearStartMoment(year: Int): Instant {
        val gregorian = year - ERA_OFFSET
        val january = LocalDate(gregorian, 1, 1)
        var lunation = MoonPhaseInstants.lunationNear(FixedDay.toInstantAtNoon(FixedDay.of(january)), PrincipalPhase.NEW)
        // Skip to the first new moon of the Gregorian year, then on to one whose sun is in Meena.
        while (MoonPhaseInstants.instant(lunation, PrincipalPhase.NEW).toLocalDateTime(TimeZone.UTC).year < gregorian) lunation += 1
        while (signAt(MoonPhaseInstants.instant(lunation, PrincipalPhase.NEW)) != MEENA) lunation += 1
        return MoonPhaseInstants.instant(lunation, PrincipalPhase.NEW)
    }

    companion object {
        val UJJAIN = GeoPoint(23.1765, 75.7885)

        private const val MEENA = 11
        /** Era year = Gregorian year + 57. */
        const val ERA_OFFSET = 57

        @Volatile private var calendars: Map<Pair<Reckoning, GeoPoint>, BikramiCalendar> = emptyMap()

        /** The shared calendar for [reckoning] at [place], created on first use. */
        fun at(reckoning: Reckoning, place: GeoPoint): BikramiCalendar =
            calendars[reckoning to place] ?: BikramiCalendar(reckoning, place).also {
                calendars = calendars + ((reckoning to place) to it)
            }

        internal fun signAt(instant: Instant): Int = floor(Sidereal.sunLongitude(instant) / 30.0).toInt().mod(12)

        /** Sign → month number for a month named for it: Mesha (0) → Vaishakha (2), Meena (11) → Chaitra (1). */
        internal fun monthNumberFor(sign: Int): Int = (sign + 1).mod(12) + 1

        private val NAMES = listOf(
            "Chaitra", "Vaishakha", "Jyeshtha", "Ashadha", "Shravana", "Bhadrapada",
            "Ashvin", "Kartika", "Margashirsha", "Pausha", "Magha", "Phalguna",
        )

        /** Every accepted spelling of each month, plain and with the Adhika prefix. */
        private val MONTH_NAMES: Map<String, MonthLabel> = buildMap {
            val spellings = mapOf(
                "Vaishakha" to listOf("Vaisakh", "Baisakh"),
                "Jyeshtha" to listOf("Jeth"),
                "Ashadha" to listOf("Asadh", "Harh"),
                "Shravana" to listOf("Sawan", "Shravan"),
                "Bhadrapada" to listOf("Bhadon", "Bhadra"),
                "Ashvin" to listOf("Ashwin", "Asu"),
                "Kartika" to listOf("Kartik", "Katak"),
                "Margashirsha" to listOf("Maghar", "Agrahayana"),
                "Pausha" to listOf("Paush", "Poh"),
                "Magha" to listOf("Magh"),
                "Phalguna" to listOf("Phalgun", "Phagun"),
            )
            NAMES.forEachIndexed { i, name ->
                for (spelling in listOf(name) + (spellings[name] ?: emptyList())) {
                    put(spelling, MonthLabel(i + 1, false))
                    put("Adhika$spelling", MonthLabel(i + 1, true))
                }
            }
        }
    }
}
