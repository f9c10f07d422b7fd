package com.example.cal.calendars

import com.example.cal.extensions.plusDays
import com.example.cal.rules.utils.astronomy.Sidereal
import com.example.cal.rules.utils.astronomy.SunEvents
import kotlinx.datetime.FixedOffsetTimeZone
import kotlinx.datetime.LocalDate
import kotlinx.datetime.UtcOffset
import kotlinx.datetime.toLocalDateTime
import kotlin.time.Instant

/**
 * A Hindu solar calendar, in which each month begins with a 'sankranti' — the Sun's entry into the next
 * sidereal zodiac sign. The Tamil, Malayalam, Bengali, Odia and Punjabi variants differ in month names,
 * the sign the year opens with, the era, the reference place and the rule for the day a month begins on.
 */
class SankrantiCalendar private constructor(
    /** Index of the sign the year opens with (0 = Mesha … 11 = Meena). */
    private val firstSign: Int,
    override val monthNames: Map<String, MonthLabel>,
    /** Added to the Gregorian year to get this calendar's year. */
    private val eraOffset: Int,
    /** The place whose local sun sets [rollover]. */
    private val latitude: Double,
    private val longitude: Double,
    /**
     * Which day a month counts as beginning on, for a sankranti at ([sankranti] in instant time) on
     * ([sankrantiDay] in India civil time).
     */
    private val rollover: SankrantiCalendar.(sankranti: Instant, sankrantiDay: LocalDate) -> LocalDate,
) : CalendarSystem {

    /**
     * Each year is computed on a cache miss and stored by replacing the whole map. Readers
     * therefore only ever see complete maps.
     */
    @Volatile private var computed: Map<Int, List<CalendarMonth>> = emptyMap()

    override val dayReckoning: DayReckoning = ZoneReckoning(INDIA)

    override fun monthsOf(year: Int): List<CalendarMonth> = computed[year] ?: run {
        // Thirteen starts: index 12 is the next year's opening sankranti, so the last month's
        // length can be taken as a difference like the others.
        val starts = (0..12).map { monthStart(year, it) }
        (0 until 12).map { index ->
            CalendarMonth(
                year = year,
                label = MonthLabel(index + 1),
                start = starts[index],
                length = starts[index + 1].toEpochDays().toInt() - starts[index].toEpochDays().toInt(),
            )
        }.also { computed = computed + (year to it) }
    }

    // Starts from the Gregorian year shifted by the era and steps until the date lies within the year.
    override fun yearOf(date: LocalDate): Int {
        // The first guess can be a year off, because the year opens partway through the Gregorian
        // year. For Malayalam, a date in March 2024 first gives 1200. The opening of 1200 falls in
        // August 2024, so the loop steps back to 1199.
        var year = date.year + eraOffset
        // Together the two loops leave the date at or after its year's first month start and
        // before the next year's.
        while (monthStart(year, 0) > date) year--
        while (monthStart(year + 1, 0) <= date) year++
        return year
    }

    private fun monthStart(year: Int, monthInYear: Int): LocalDate {
        // Wraps past Meena back to Mesha, so signIndex stays in 0..11.
        val signIndex = (firstSign + monthInYear) % 12
        // Months from the opening sign, plus 12 for the thirteenth call. For example, Malayalam
        // (firstSign 4) month 9 gives sign 1 and 9 months ahead, and month 12 gives sign 4 and 12
        // months ahead.
        val monthsAhead = (signIndex - firstSign).mod(12) + 12 * (monthInYear / 12)
        // Estimate the Gregorian date of the sankranti; if the exact one in that Gregorian year falls in
        // another year by India time, take the following year's instead.
        val approximate = LocalDate(year - eraOffset, firstMonthOfSign(firstSign), 15)
            .plusDays((monthsAhead * 30.44).toInt())
        // Sign boundaries lie at multiples of 30 degrees of sidereal longitude.
        val sankranti = Sidereal.sunReaches(approximate.year, signIndex * 30)
        // The India civil date decides whether this sankranti belongs to the estimated Gregorian
        // year.
        val indiaDate = sankranti.toLocalDateTime(INDIA).date
        val entry = if (indiaDate.year == approximate.year) sankranti
            else Sidereal.sunReaches(approximate.year + 1, signIndex * 30)
        // The rollover receives the exact instant and its India date, and returns the day the
        // month counts from.
        return rollover(entry, entry.toLocalDateTime(INDIA).date)
    }

    /**
     * The sankranti's own day if it comes before the given fraction of that day's daylight has passed,
     * otherwise the next day.
     */
    private fun thatDayIfBefore(instant: Instant, day: LocalDate, ofDaylight: Double): LocalDate {
        // With no sunrise or sunset for the day, the sankranti's own day is used.
        val rise = SunEvents.sunrise(day, latitude, longitude) ?: return day
        val set = SunEvents.sunset(day, latitude, longitude) ?: return day
        // ofDaylight 1.0 means sunset. With sunrise at 06:00 and sunset at 18:00, 0.6 puts the
        // cutoff at 13:12, and a sankranti at or after it moves to the next day.
        return if (instant < rise + (set - rise) * ofDaylight) day else day.plusDays(1)
    }

    /** A sankranti in the early hours belongs with the night that is still in progress. */
    private fun sunriseDay(instant: Instant, day: LocalDate): LocalDate {
        // With no sunrise for the day, the sankranti's own day is used.
        val rise = SunEvents.sunrise(day, latitude, longitude) ?: return day
        return if (instant < rise) day.plusDays(-1) else day
    }

    companion object {
        /**
         * A fixed +05:30 offset, with no daylight-saving changes.
         */
        private val INDIA = FixedOffsetTimeZone(UtcOffset(hours = 5, minutes = 30))

        /** The Gregorian month (1–12) around whose middle the Sun enters sign [signIndex]
         *  (0 = Aries … 11 = Pisces). */
        private fun firstMonthOfSign(signIndex: Int): Int = (signIndex + 3) % 12 + 1

        /** Maps every spelling to its month number, counting the months in the order given. */
        private fun names(vararg months: List<String>): Map<String, MonthLabel> = buildList {
            // If one spelling were listed under two months, toMap would keep the later month.
            months.forEachIndexed { index, spellings -> spellings.forEach { add(it to MonthLabel(index + 1)) } }
        }.toMap()

        // Tamil: the year opens with the Mesha sankranti; a month begins on the sankranti's day if it
        // comes before sunset, otherwise on the next day.
        val TAMIL = SankrantiCalendar(
            firstSign = 0,
            monthNames = names(
                listOf("Chithirai", "Chittirai"),
                listOf("Vaikasi", "Vaikaasi"),
                listOf("Aani", "Ani"),
                listOf("Aadi", "Adi"),
                listOf("Avani", "Aavani"),
                listOf("Purattasi", "Puratasi"),
                listOf("Aippasi", "Ippasi"),
                listOf("Karthigai", "Karthikai"),
                listOf("Margazhi", "Markazhi"),
                listOf("Thai", "Tai"),
                listOf("Maasi", "Masi"),
                listOf("Panguni"),
            ),
            eraOffset = 0,
            latitude = 13.0827, longitude = 80.2707,
            rollover = { sankranti, day -> thatDayIfBefore(sankranti, day, 1.0) },
        )

        // Malayalam: the year opens with the Simha sankranti (Chingam).
        val MALAYALAM = SankrantiCalendar(
            firstSign = 4,
            monthNames = names(
                listOf("Chingam"),
                listOf("Kanni"),
                listOf("Thulam", "Tulam"),
                listOf("Vrischikam", "Vrishchikam"),
                listOf("Dhanu"),
                listOf("Makaram"),
                listOf("Kumbham"),
                listOf("Meenam"),
                listOf("Medam"),
                listOf("Edavam", "Idavam"),
                listOf("Mithunam"),
                listOf("Karkidakam", "Karkkidakam"),
            ),
            eraOffset = -824,
            latitude = 8.5241, longitude = 76.9366,
            // A sankranti after three fifths of the day's daylight starts the month on the next day.
            rollover = { sankranti, day ->
                thatDayIfBefore(sankranti, day, 0.6)
            },
        )

        // Bengali: the year opens with the Mesha sankranti; a month begins on the day after its sankranti.
        val BENGALI = SankrantiCalendar(
            firstSign = 0,
            monthNames = names(
                listOf("Boishakh", "Baishakh"),
                listOf("Joishtho", "Jyoishtho", "Jaishtha"),
                listOf("Asharh", "Ashar", "Asadh"),
                listOf("Shrabon", "Srabon", "Shraban"),
                listOf("Bhadro", "Bhadra"),
                listOf("Ashshin", "Ashwin", "Aswin"),
                listOf("Kartik"),
                listOf("Ogrohayon", "Agrahayan", "Agrahayon"),
                listOf("Poush", "Paush"),
                listOf("Magh"),
                listOf("Falgun", "Phalgun"),
                listOf("Choitro", "Chaitra"),
            ),
            eraOffset = -593,  // Bangabda year = Gregorian - 593
            latitude = 22.5726, longitude = 88.3639,
            rollover = { _, day -> day.plusDays(1) },
        )

        // Odia: the year opens with the Mesha sankranti; a month begins on the sankranti's own day.
        val ODIA = SankrantiCalendar(
            firstSign = 0,
            monthNames = names(
                listOf("Baisakha", "Baishakha"),
                listOf("Jyeshtha", "Jyestha"),
                listOf("Ashadha", "Asadha"),
                listOf("Shrabana", "Srabana"),
                listOf("Bhadraba", "Bhadrab"),
                listOf("Ashwina", "Aswina"),
                listOf("Kartika"),
                listOf("Margashira", "Margasira"),
                listOf("Pausha", "Pausa"),
                listOf("Magha"),
                listOf("Phalguna", "Falguna"),
                listOf("Chaitra"),
            ),
            eraOffset = 0,
            latitude = 20.2961, longitude = 85.8245,
            rollover = { _, day -> day },
        )

        // Punjabi: the year opens with the Mesha sankranti; a sankranti before sunrise counts to the
        // previous day.
        val PUNJABI = SankrantiCalendar(
            firstSign = 0,
            monthNames = names(
                listOf("Vaisakh", "Baisakh"),
                listOf("Jeth"),
                listOf("Harh", "Asadh"),
                listOf("Sawan", "Saun"),
                listOf("Bhadon"),
                listOf("Assu"),
                listOf("Katak", "Kattak"),
                listOf("Maghar"),
                listOf("Poh"),
                listOf("Magh"),
                listOf("Phagun", "Phaggan"),
                listOf("Chet"),
            ),
            eraOffset = BikramiCalendar.ERA_OFFSET,  // Vikrami year = Gregorian + 57
            latitude = 31.6340, longitude = 74.8723,
            rollover = { sankranti, day ->
                sunriseDay(sankranti, day)
            },
        )
    }
}
