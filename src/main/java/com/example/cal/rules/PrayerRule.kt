/*
 * Turns rule text of the form "Prayer(NAME, RELIGION, options...)" into one of four parsed
 * variants, then works out that prayer's clock-local time on each day at the clock's place.
 * positionsBetween does the date work. occursOn, _occurrencesBetween and _nextOccurrence all build
 * on it, so a clock with no place gives no occurrences at all. The companion's parse is used both
 * by matches and by construction, so any text that matches accepts can be constructed without
 * throwing.
 */
package com.example.cal.rules

import com.example.cal.AbstractRule
import com.example.cal.GeoPoint
import com.example.cal.PositionRule
import com.example.cal.RuleClock
import com.example.cal.RuleOutput
import com.example.cal.calendars.ZoroastrianCalendar
import com.example.cal.extensions.minusDays
import com.example.cal.extensions.plusDays
import com.example.cal.rules.utils.splitTopLevel
import com.example.cal.rules.utils.solar.PrayerTimes
import com.example.cal.rules.utils.solar.SolarCalculator
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime

/**
 * A daily prayer time computed from the clock's place, written as
 * "Prayer(NAME, RELIGION, options...)" and evaluated with the [PrayerTimes] functions.
 */
class PrayerRule(
    ruleText: String,
    eventStartDate: LocalDate,
    private val clock: RuleClock,
) : AbstractRule(ruleText, eventStartDate), PositionRule {

    /**
     * Parsing happens once, at construction, and invalid text throws here, so every instance holds
     * a valid variant.
     */
    private val prayer: Parsed = parse(this.ruleText)
        ?: throw IllegalArgumentException("Not a prayer: $ruleText")

    /**
     * Returns null when the PrayerTimes function gives no time for that day. The calendar lookup
     * uses getValue because parse keeps only names that are keys of ZOROASTRIAN_CALENDARS.
     */
    private fun secondsOn(day: LocalDate, place: GeoPoint): Double? = when (prayer) {
        is Parsed.Islamic -> PrayerTimes.islamic(
            prayer.prayer, prayer.method, prayer.school, day, clock.timeZone, place)
        is Parsed.Jewish -> PrayerTimes.jewish(
            prayer.zman, prayer.method, day, clock.timeZone, place)
        is Parsed.Hindu -> PrayerTimes.hindu(
            prayer.time, prayer.method, day, clock.timeZone, place)
        is Parsed.Zoroastrian -> PrayerTimes.gah(
            prayer.gah, prayer.start, prayer.calendar?.let(ZOROASTRIAN_CALENDARS::getValue),
            day, clock.timeZone, place)
    }

    override fun positionsBetween(start: LocalDate, end: LocalDate): List<RuleOutput> {
        // Without a place, no times can be computed, so the range is empty.
        val place = clock.place ?: return emptyList()
        // Days before eventStartDate are never reported.
        val from = maxOf(start, eventStartDate)
        if (from > end) return emptyList()
        // Computes one extra day on each side of the range, because a day's time can fall on a
        // neighbouring date once converted. For Mar 5..Mar 5, the days computed are Mar 4, 5 and
        // 6. Only results dated Mar 5 are kept, and distinct drops repeats that land on the same
        // minute.
        return generateSequence(from.minusDays(1)) { it.plusDays(1) }
            .takeWhile { it <= end.plusDays(1) }  // neighbouring days may land inside the range once converted
            .mapNotNull { day ->
                secondsOn(day, place)?.let { SolarCalculator.toTheMinute(it, clock.timeZone) }
            }
            .filter { it.date in from..end }
            .map { RuleOutput(it.date, it.time) }
            .distinct()
            .sorted()
            .toList()
    }

    /**
     * A null date never occurs.
     */
    override fun occursOn(date: LocalDate?): Boolean =
        date != null && positionsBetween(date, date).isNotEmpty()

    /**
     * Returns null unless both bounds are given.
     */
    override fun _occurrencesBetween(
        windowStartDate: LocalDate?,
        windowEndDate: LocalDate?,
    ): List<LocalDate>? = if (windowStartDate != null && windowEndDate != null) {
        // Gives one entry per date that has at least one time, even if two computed days land on
        // that date.
        positionsBetween(windowStartDate, windowEndDate).map { it.date }.distinct()
    } else {
        null
    }

    override fun _nextOccurrence(previousDate: LocalDate?): LocalDate? {
        // The search starts on the day after previousDate, and never before eventStartDate. With a
        // null previousDate this gives eventStartDate itself.
        var from = maxOf((previousDate ?: eventStartDate.minusDays(1)).plusDays(1), eventStartDate)
        // Checks back-to-back 31-day windows (from..from+30) and returns the first date found.
        // After 13 empty windows, about 403 days, it gives up with null.
        repeat(SEARCH_STEPS) {
            positionsBetween(from, from.plusDays(30)).firstOrNull()?.let { return it.date }
            from = from.plusDays(SEARCH_STEP_DAYS)
        }
        return null
    }

    override fun ruleToNL(): String {
        return when (prayer) {
            is Parsed.Islamic -> {
                // Changes an upper-case constant such as ASR into "Asr".
                val prayerName = prayer.prayer.name.lowercase().replaceFirstChar { it.uppercase() }
                // The method keeps its case, and only underscores become spaces.
                val method = prayer.method.name.replace('_', ' ')
                // The school is added after a comma only when it is present.
                val school = prayer.school?.let { ", " + it.name.lowercase().replaceFirstChar { c -> c.uppercase() } } ?: ""
                "at $prayerName ($method$school)"
            }
            is Parsed.Jewish -> "at ${prayer.zman.name.lowercase().replace('_', ' ')} (${prayer.method.name})"
            is Parsed.Hindu -> "at ${prayer.time.name.lowercase().replace('_', ' ')} (${prayer.method.name.lowercase()})"
            is Parsed.Zoroastrian -> "at the start of ${prayer.gah.name.lowercase().replace('_', ' ')} gah"
        }
    }

    /** Which prayer, computed how. */
    private sealed interface Parsed {
        /**
         * Each variant exposes the enum constant name of the prayer, zman, time or gah it holds.
         */
        val name: String

        data class Islamic(
            val prayer: PrayerTimes.IslamicPrayer,
            val method: PrayerTimes.IslamicMethod,
            val school: PrayerTimes.AsrSchool?,
        ) : Parsed {
            override val name = prayer.name
        }
        data class Jewish(val zman: PrayerTimes.Zman, val method: PrayerTimes.JewishMethod) : Parsed {
            override val name = zman.name
        }
        data class Hindu(val time: PrayerTimes.HinduTime, val method: PrayerTimes.HinduMethod) : Parsed {
            override val name = time.name
        }
        data class Zoroastrian(
            val gah: PrayerTimes.Gah,
            val start: PrayerTimes.HavanStart?,
            val calendar: String?,
        ) : Parsed {
            override val name = gah.name
        }
    }

    companion object {
        /**
         * SEARCH_STEPS times SEARCH_STEP_DAYS sets how far _nextOccurrence looks ahead (403 days).
         */
        private const val SEARCH_STEPS = 13
        private const val SEARCH_STEP_DAYS = 31

        private val ZOROASTRIAN_CALENDARS = mapOf(
            "SHAHANSHAHI" to ZoroastrianCalendar.SHAHANSHAHI,
            "KADMI" to ZoroastrianCalendar.KADMI,
            "FASLI" to ZoroastrianCalendar.FASLI,
        )

        /**
         * The body may not contain parentheses, so nested calls are rejected before splitting.
         */
        private val REGEX = Regex("""^Prayer\(([^()]*)\)$""")

        fun matches(input: String): Boolean = parse(input) != null

        /**
         * The token must match the constant name exactly, case included; otherwise this returns
         * null.
         */
        private inline fun <reified E : Enum<E>> enumOrNull(token: String): E? {
            return enumValues<E>().firstOrNull { it.name == token }
        }

        private fun parse(text: String): Parsed? {
            val body = REGEX.matchEntire(text)?.groupValues?.get(1) ?: return null
            val parts = splitTopLevel(body).map { it.trim() }
            // The name and the religion are both required. Everything after them is options.
            if (parts.size < 2) return null
            val rest = parts.drop(2)
            return when (parts[1]) {
                "ISLAM" -> {
                    val prayer = enumOrNull<PrayerTimes.IslamicPrayer>(parts[0]) ?: return null
                    val methods = rest.mapNotNull { enumOrNull<PrayerTimes.IslamicMethod>(it) }
                    val schools = rest.mapNotNull { enumOrNull<PrayerTimes.AsrSchool>(it) }
                    // Options may come in any order, but there must be exactly one method and
                    // every other option must be a school.
                    if (methods.size != 1 || methods.size + schools.size != rest.size) return null
                    // ASR needs exactly one school, and every other prayer needs none. So
                    // "Prayer(ASR, ISLAM, <method>)" is rejected.
                    if ((prayer == PrayerTimes.IslamicPrayer.ASR) != (schools.size == 1)) return null
                    if (schools.size > 1) return null
                    Parsed.Islamic(prayer, methods.single(), schools.singleOrNull())
                }
                "JUDAISM" -> {
                    val zman = enumOrNull<PrayerTimes.Zman>(parts[0]) ?: return null
                    // Exactly one option is allowed, and it must name a method.
                    val method = enumOrNull<PrayerTimes.JewishMethod>(rest.singleOrNull() ?: return null)
                        ?: return null
                    Parsed.Jewish(zman, method)
                }
                "HINDUISM" -> {
                    val time = enumOrNull<PrayerTimes.HinduTime>(parts[0]) ?: return null
                    val method = enumOrNull<PrayerTimes.HinduMethod>(rest.singleOrNull() ?: return null)
                        ?: return null
                    // The FIXED method is allowed only for times whose fixed flag is set.
                    if (method == PrayerTimes.HinduMethod.FIXED && !time.fixed) return null
                    Parsed.Hindu(time, method)
                }
                "ZOROASTRIANISM" -> {
                    val gah = enumOrNull<PrayerTimes.Gah>(parts[0]) ?: return null
                    val starts = rest.mapNotNull { enumOrNull<PrayerTimes.HavanStart>(it) }
                    val calendars = rest.filter { it in ZOROASTRIAN_CALENDARS }
                    // Every option must be either a start or a calendar name. The gah's needsStart
                    // and needsCalendar flags then decide how many of each it needs: one if the
                    // flag is set, none if not.
                    if (starts.size + calendars.size != rest.size) return null
                    if (starts.size != (if (gah.needsStart) 1 else 0)) return null
                    if (calendars.size != (if (gah.needsCalendar) 1 else 0)) return null
                    Parsed.Zoroastrian(gah, starts.singleOrNull(), calendars.singleOrNull())
                }
                else -> null
            }
        }
    }
}
