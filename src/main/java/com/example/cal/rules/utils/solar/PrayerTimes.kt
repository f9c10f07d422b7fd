package com.example.cal.rules.utils.solar

import com.example.cal.GeoPoint
import com.example.cal.calendars.UmmAlQuraCalendar
import com.example.cal.calendars.ZoroastrianCalendar
import com.example.cal.calendars.dateOf
import com.example.cal.extensions.plusDays
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone

/**
 * Daily religious timings in seconds, on the same scale as the values of
 * [SolarCalculator], for one [GeoPoint] on one [LocalDate] in a [TimeZone].
 *
 * **Conventions that differ between authorities are parameters**
 * ([IslamicMethod], [AsrSchool], [JewishMethod], [HinduMethod], [HavanStart]),
 * never chosen here.
 *
 * **High-latitude resolution runs night-seventh**: Fajr and angle-based
 * Maghrib and Isha are kept within a seventh of the night from sunrise or
 * sunset, and where the sun never reaches the angle, that seventh bound is
 * used instead — applied per rule, so a place with a real Isha crossing and
 * a missing Fajr only ever borrows for Fajr.
 */
public object PrayerTimes {
    public enum class IslamicPrayer { FAJR, SUNRISE, DHUHR, ASR, MAGHRIB, ISHA, MIDNIGHT }

    public enum class AsrSchool(public val shadow: Double) {
        SHAFII(1.0),
        HANAFI(2.0),
    }

    /**
     * A compiled calculation-convention set: twilight angles and the night
     * rules that differ across printed tables — plus, for [UMM_AL_QURA], an
     * exact Isha minute count instead of an angle.
     */
    public enum class IslamicMethod constructor(
        public val fajrAngle: Double,
        /** Sun altitude for Isha; null marks a fixed-minutes method. */
        public val ishaAngle: Double? = null,
        /** Fixed Isha minutes after Maghrib (Umm al-Qura method). */
        public val ishaMinutesAfterMaghrib: Int? = null,
        /** Ramadan override of [ishaMinutesAfterMaghrib]. */
        public val ishaMinutesInRamadan: Int? = null,
        /** Sun altitude for Maghrib; null means sunset itself. */
        public val maghribAngle: Double? = null,
        /** Midnight is sunset-to-next-fajr, not sunset-to-sunrise. */
        public val midnightToFajr: Boolean = false,
    ) {
        MWL(18.0, 17.0),
        ISNA(15.0, 15.0),
        EGYPT(19.5, 17.5),
        KARACHI(18.0, 18.0),
        /**
         * No Isha angle is given, so Isha is counted in minutes from Maghrib.
         */
        UMM_AL_QURA(18.5, ishaMinutesAfterMaghrib = 90, ishaMinutesInRamadan = 120),
        JAKIM(20.0, 18.0),
        TEHRAN(17.7, 14.0, maghribAngle = 4.5, midnightToFajr = true),
        JAFARI(16.0, 14.0, maghribAngle = 4.0, midnightToFajr = true),
    }

    private const val SUN_EDGE: Double = -0.833 // sunrise/sunset line with refraction
    private const val MINUTE: Double = 60.0

    /** [date] is the civil day the prayer belongs to (midnight runs into the next morning). */
    public fun islamic(
        prayer: IslamicPrayer,
        method: IslamicMethod,
        school: AsrSchool?,
        date: LocalDate,
        zone: TimeZone,
        place: GeoPoint,
    ): Double? {
        val today = Day(date, zone, place)
        return when (prayer) {
            IslamicPrayer.FAJR -> fajr(method, today)
            IslamicPrayer.SUNRISE -> today.sunrise
            IslamicPrayer.DHUHR -> SolarCalculator.noonSeconds(date, zone, place)
            // Throws IllegalArgumentException when Asr is asked for without a school. No other
            // prayer needs one.
            IslamicPrayer.ASR -> SolarCalculator.shadowSeconds(
                date, zone, place, requireNotNull(school) { "Asr needs a school" }.shadow,
            )
            IslamicPrayer.MAGHRIB -> maghrib(method, today)
            IslamicPrayer.ISHA -> isha(method, today)
            IslamicPrayer.MIDNIGHT -> {
                val sunset = today.sunset ?: return null // polar: no night to halve
                val morning = if (method.midnightToFajr) {
                    // Midnight counts to the next day's Fajr, with the seventh-of-night rule
                    // applied to that day.
                    fajr(method, Day(date.plusDays(1), zone, place))
                } else {
                    Day(date.plusDays(1), zone, place).sunrise
                }
                morning?.let { sunset + (it - sunset) / 2 }
            }
        }
    }

    /** Keeps [time] within a seventh of the [night] from [edge]; a missing [time] becomes that bound. */
    private fun withinASeventh(time: Double?, edge: Double?, night: Double?, before: Boolean): Double? {
        // With no sunrise or sunset there is no night to take a seventh of, so the crossing passes
        // through unchanged, even when it is null.
        if (edge == null || night == null) return time
        val limit = if (before) edge - night / 7 else edge + night / 7
        return when {
            // The sun never reaches the angle, so the seventh bound stands in for the crossing.
            time == null -> limit
            // Before sunrise the later of the two wins: Fajr is never earlier than sunrise minus a
            // seventh of the night. After sunset the earlier of the two wins.
            before -> maxOf(time, limit)
            else -> minOf(time, limit)
        }
    }

    private fun fajr(method: IslamicMethod, day: Day): Double? =
        withinASeventh(day.below(method.fajrAngle, rising = true), day.sunrise, day.night, before = true)

    private fun maghrib(method: IslamicMethod, day: Day): Double? {
        val angle = method.maghribAngle
        return if (angle == null) {
            day.sunset
        } else {
            withinASeventh(day.below(angle, rising = false), day.sunset, day.night, before = false)
        }
    }

    private fun isha(method: IslamicMethod, day: Day): Double? {
        val minutes = method.ishaMinutesAfterMaghrib
        if (minutes != null) {
            // month 9 is Ramadan in the Umm al-Qura civil calendar
            val ramadan = method.ishaMinutesInRamadan != null &&
                UmmAlQuraCalendar.dateOf(day.date).label.number == 9
            // Fixed-minute Isha follows Maghrib, so it is null whenever Maghrib is.
            val maghribTime = maghrib(method, day) ?: return null
            // The `!!` holds because `ramadan` is only true when the Ramadan minute count is
            // non-null.
            return maghribTime + MINUTE * (if (ramadan) method.ishaMinutesInRamadan!! else minutes)
        }
        // Every entry without a fixed Isha minute count has an Isha angle, so `!!` holds for the
        // entries listed.
        return withinASeventh(day.below(method.ishaAngle!!, rising = false), day.sunset, day.night, before = false)
    }

    public enum class JewishMethod { GRA, MGA }

    public enum class Zman(public val seasonalHours: Double? = null) {
        ALOT_HASHACHAR,
        MISHEYAKIR,
        NETZ,
        SOF_ZMAN_SHEMA(seasonalHours = 3.0),
        SOF_ZMAN_TEFILLA(seasonalHours = 4.0),
        CHATZOT,
        MINCHA_GEDOLA(seasonalHours = 6.5),
        MINCHA_KETANA(seasonalHours = 9.5),
        PLAG_HAMINCHA(seasonalHours = 10.75),
        SHKIA,
        TZEIT,
    }

    /**
     * [method] decides where the day is measured. GRA takes Alot at 16.1° and
     * Tzeit at 8.5° below the horizon and counts [Zman.seasonalHours] from
     * sunrise to sunset; MGA puts Alot and Tzeit 72 fixed minutes before
     * sunrise and after sunset and counts the seasonal hours between them.
     */
    public fun jewish(
        zman: Zman,
        method: JewishMethod,
        date: LocalDate,
        zone: TimeZone,
        place: GeoPoint,
    ): Double? {
        val today = Day(date, zone, place)
        val netz = today.sunrise
        val shkia = today.sunset
        val alot = when (method) {
            JewishMethod.GRA -> today.below(16.1, rising = true)
            JewishMethod.MGA -> netz?.let { it - MGA_MINUTES * MINUTE }
        }
        val tzeit = when (method) {
            JewishMethod.GRA -> today.below(8.5, rising = false)
            JewishMethod.MGA -> shkia?.let { it + MGA_MINUTES * MINUTE }
        }
        val shaot = zman.seasonalHours
        // Seasonal-hour zmanim return here, so the `when` below only sees the fixed ones.
        if (shaot != null) {
            val (start, end) = when (method) {
                JewishMethod.GRA -> netz to shkia
                JewishMethod.MGA -> alot to tzeit
            }
            if (start == null || end == null) return null // polar day
            // A seasonal hour is a twelfth of the span. With netz 21600 and shkia 64800 an hour is
            // 3600 s, so SOF_ZMAN_SHEMA falls at 32400.
            return start + (end - start) / 12 * shaot
        }
        return when (zman) {
            Zman.ALOT_HASHACHAR -> alot
            Zman.MISHEYAKIR -> today.below(11.5, rising = true)
            Zman.NETZ -> netz
            Zman.CHATZOT -> if (netz != null && shkia != null) netz + (shkia - netz) / 2 else null
            Zman.SHKIA -> shkia
            Zman.TZEIT -> tzeit
            else -> null
        }
    }

    private const val MGA_MINUTES = 72 // MGA: Alot and Tzeit are 72 fixed minutes from sunrise/sunset

    public enum class HinduMethod { DRIK, FIXED }

    public enum class HinduTime(public val fixed: Boolean = false) {
        BRAHMA_MUHURTA(fixed = true),
        PRATAH_SANDHYA,
        ABHIJIT(fixed = true),
        MADHYAHNA,
        APARAHNA,
        SAYAM_SANDHYA,
        PRADOSH,
        NISHITA(fixed = true),
        RAHU_KALAM,
        YAMAGANDA,
        GULIKA,
    }

    public fun hindu(
        time: HinduTime,
        method: HinduMethod,
        date: LocalDate,
        zone: TimeZone,
        place: GeoPoint,
    ): Double? {
        val today = Day(date, zone, place)
        // Every Hindu time is null without both sunrise and sunset, including fixed forms that
        // never use them.
        val sunrise = today.sunrise ?: return null
        val sunset = today.sunset ?: return null
        val daylight = sunset - sunrise
        if (method == HinduMethod.FIXED) {
            return when (time) {
                // 96 minutes is two 48-minute muhurtas before sunrise.
                HinduTime.BRAHMA_MUHURTA -> sunrise - 96 * MINUTE
                // Half a muhurta before noon, so the 48-minute span is centred on noon.
                HinduTime.ABHIJIT -> SolarCalculator.noonSeconds(date, zone, place) - 24 * MINUTE
                HinduTime.NISHITA -> midnightSeconds(date, zone, place) - 24 * MINUTE
                else -> null // drik-only times have no fixed-kāla form here
            }
        }
        // Lazy, so the neighbouring day is only computed for the night-based times.
        val yesterday = lazy { Day(date.plusDays(-1), zone, place).sunset }
        val tomorrow = lazy { Day(date.plusDays(1), zone, place).sunrise }
        return when (time) {
            // The night is split into fifteen parts. 13/15 starts two parts before sunrise, and
            // 14/15 starts one part before.
            HinduTime.BRAHMA_MUHURTA -> beforeDawn(yesterday, sunrise, 13)
            HinduTime.PRATAH_SANDHYA -> beforeDawn(yesterday, sunrise, 14)
            // The start of the eighth of fifteen daytime parts. For a 43200 s day from 21600, this
            // gives 21600 + 20160 = 41760.
            HinduTime.ABHIJIT -> sunrise + daylight * 7.0 / 15.0
            HinduTime.MADHYAHNA -> sunrise + daylight * 2.0 / 5.0
            HinduTime.APARAHNA -> sunrise + daylight * 3.0 / 5.0
            HinduTime.SAYAM_SANDHYA -> sunrise + daylight * 14.0 / 15.0
            HinduTime.PRADOSH -> sunset

            HinduTime.NISHITA -> ofNight(tomorrow, sunset, 7.0 / 15.0)

            HinduTime.RAHU_KALAM -> eighth(sunrise, daylight, date, RAHU)

            HinduTime.YAMAGANDA -> eighth(sunrise, daylight, date, YAMAGANDA)

            HinduTime.GULIKA -> eighth(sunrise, daylight, date, GULIKA)
        }
    }

    /** Solar midnight: halfway between today's and tomorrow's noon. */
    private fun midnightSeconds(date: LocalDate, zone: TimeZone, place: GeoPoint): Double =
        (SolarCalculator.noonSeconds(date, zone, place)
            + SolarCalculator.noonSeconds(date.plusDays(1), zone, place)) / 2

    /**
     * Zoroastrian day periods. [Gah.RAPITHWIN] is said in the summer months
     * (month number up to 7 of the [ZoroastrianCalendar]) and
     * [Gah.SECOND_HAVAN] in the others; each answers null in the opposite
     * season.
     */
    public enum class Gah(public val needsStart: Boolean = false, public val needsCalendar: Boolean = false) {
        HAVAN(needsStart = true),
        RAPITHWIN(needsCalendar = true),
        SECOND_HAVAN(needsCalendar = true),
        UZIRAN,
        AIWISRUTHREM,
        USHAHIN,
    }

    /** When Havan is first said: some start at true sunrise, others from Dawn 36 minutes earlier. */
    public enum class HavanStart(public val minutesBeforeSunrise: Int) {
        SUNRISE(0),
        DAWN_36(36),
    }

    /**
     * A day-portion time. [start] is required for [Gah.HAVAN] and [calendar]
     * when [Gah.needsCalendar]. The clock-based Gahs are counted from local
     * mean midnight at the longitude of [place].
     */
    public fun gah(
        gah: Gah,
        start: HavanStart?,
        calendar: ZoroastrianCalendar?,
        date: LocalDate,
        zone: TimeZone,
        place: GeoPoint,
    ): Double? {
        // Epoch-day seconds, shifted 240 s per degree (86400 / 360). A place at 15° east gets its
        // mean midnight 3600 s earlier. The zone plays no part in this.
        val midnight = date.toEpochDays().toDouble() * 86400.0 - place.longitude * SECONDS_PER_DEGREE_OF_LONGITUDE
        val meanNoon = midnight + 43200
        return when (gah) {
            Gah.HAVAN -> Day(date, zone, place).sunrise?.let {
                // start is only required once a sunrise exists, so a missing start on a day
                // without sunrise gives null rather than throwing.
                it - requireNotNull(start).minutesBeforeSunrise * MINUTE
            }
            // Three hours after local mean noon.
            Gah.UZIRAN -> meanNoon + 10800
            Gah.AIWISRUTHREM -> Day(date, zone, place).sunset
            Gah.USHAHIN -> midnight
            // Throws IllegalArgumentException without a calendar, matching needsCalendar.
            Gah.RAPITHWIN -> if (inSummer(requireNotNull(calendar), date)) meanNoon else null
            Gah.SECOND_HAVAN -> if (inSummer(requireNotNull(calendar), date)) null else meanNoon
        }
    }

    private fun inSummer(calendar: ZoroastrianCalendar, date: LocalDate): Boolean =
        calendar.dateOf(date).label.number <= 7

    private class Day(val date: LocalDate, val zone: TimeZone, val place: GeoPoint) {
        /**
         * Lazy, so each crossing is computed at most once per Day and only when read.
         */
        val sunrise: Double? by lazy { SolarCalculator.crossingSeconds(date, zone, place, SUN_EDGE, true) }
        val sunset: Double? by lazy { SolarCalculator.crossingSeconds(date, zone, place, SUN_EDGE, false) }

        /** Length of the night: the part of a whole day outside sunrise to sunset. */
        val night: Double? by lazy {
            // Whole day minus daylight. With sunrise at 21600 and sunset at 64800 the night is
            // 43200 s, so a seventh is about 6171 s (about 103 minutes).
            if (sunrise == null || sunset == null) null else 86400 - (sunset!! - sunrise!!)
        }

        /**
         * Angles are given as positive depressions and are negated to altitudes below the horizon.
         */
        fun below(angle: Double, rising: Boolean): Double? =
            SolarCalculator.crossingSeconds(date, zone, place, -angle, rising)
    }

    /** A fraction, in fifteenths, of the night from the previous sunset to sunrise. */
    private fun beforeDawn(previousSunset: Lazy<Double?>, sunrise: Double, fifteenths: Int): Double? {
        val prev = previousSunset.value ?: return null
        return prev + (sunrise - prev) * fifteenths / 15.0
    }

    private fun ofNight(nextSunrise: Lazy<Double?>, sunset: Double, fraction: Double): Double? {
        val next = nextSunrise.value ?: return null
        return sunset + (next - sunset) * fraction
    }

    /** Start of the weekday's slot among the eight equal parts of the daylight. */
    private fun eighth(sunrise: Double, daylight: Double, date: LocalDate, slots: IntArray): Double =
        sunrise + daylight / 8 * slots[date.dayOfWeek.ordinal]

    /**
     * Indexed Monday first. The values count eighths from sunrise and must stay within 0 to 7.
     */
    private val RAHU = intArrayOf(1, 6, 4, 5, 3, 2, 7)
    private val YAMAGANDA = intArrayOf(3, 2, 1, 0, 6, 5, 4)
    private val GULIKA = intArrayOf(5, 4, 3, 2, 1, 0, 6)
    private const val FIXED_MUHURTA: Double = 2880.0 // one 48-minute muhurta
    private const val SECONDS_PER_DEGREE_OF_LONGITUDE: Double = 240.0
}
