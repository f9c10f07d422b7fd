/*
 * Tests the sun and moon position series against worked examples, the phase instants and lunation
 * numbers against known dates, and the rules built on them through RuleFactory and EventEngine.
 * assertDates builds a rule from text, using the window's start as the rule's start, and compares
 * its dates as strings. Instants are compared to within a minute and angles to within a stated
 * tolerance.
 */
package com.example.cal.astronomy

import com.example.cal.GeoPoint
import com.example.cal.RuleClock
import com.example.cal.RuleFactory
import com.example.cal.event.EventEngine
import com.example.cal.rules.SankrantiRule
import com.example.cal.rules.utils.astronomy.MoonPosition
import com.example.cal.rules.utils.astronomy.SolarTerms
import com.example.cal.rules.utils.astronomy.SunPosition
import com.example.cal.rules.utils.moon.MoonPhaseInstants
import com.example.cal.rules.utils.moon.MoonTarget
import com.example.cal.rules.utils.moon.PrincipalPhase
import com.example.cal.rules.utils.moon.PrincipalPhase.FULL
import com.example.cal.rules.utils.moon.PrincipalPhase.NEW
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Instant

/** The sun and moon series, the phase instants, and the day and time rules built on them. */
class AstronomyTest {

    /**
     * Passes when the two values differ by less than tolerance; the message names the quantity.
     */
    private fun assertNear(expected: Double, actual: Double, tolerance: Double, what: String) =
        assertTrue(abs(expected - actual) < tolerance, "$what: expected $expected, got $actual")

    private fun assertWithinAMinute(expected: String, actual: Instant) =
        assertTrue((actual - Instant.parse(expected)).absoluteValue < 1.minutes, "expected $expected, got $actual")

    /** Rule text, window and the dates expected in it; the window's start is also the rule's start. */
    private fun assertDates(rule: String, from: String, to: String, vararg dates: String, place: GeoPoint? = null) {
        // The rule must parse to a non-null value, and a null list of dates fails the comparison.
        val built = RuleFactory.getRuleForString(rule, LocalDate.parse(from), place = place)!!
        assertEquals(dates.toList(), built.occurrencesBetween(LocalDate.parse(from), LocalDate.parse(to))?.map { it.toString() }, rule)
    }

    @Test
    fun sunSeriesGivesMeeusExample25b() {
        // The sun's apparent longitude at the example instant, followed by the 2024 March equinox
        // (0 degrees) and December solstice (270 degrees), each to within a minute.
        assertNear(199.9061, SunPosition.apparentLongitude(Instant.parse("1992-10-12T23:59:01Z")), 1e-3, "longitude")
        assertWithinAMinute("2024-03-20T03:06:00Z", SolarTerms.instant(2024, 0))
        assertWithinAMinute("2024-12-21T09:20:00Z", SolarTerms.instant(2024, 270))
    }

    @Test
    fun moonSeriesGivesMeeusExample47a() {
        val instant = Instant.parse("1992-04-11T23:59:01Z")
        // The moon's apparent longitude must match to a thousandth of a degree.
        assertNear(133.1672, MoonPosition.apparentLongitude(instant), 1e-3, "longitude")
        // At the pole the altitude is the declination, 13.768368° for latitude -3.229126°.
        val (altitude, settingAltitude) = MoonPosition.altitudeAndSettingAltitude(instant, 90.0, 0.0)
        assertNear(13.768368, altitude, 1e-4, "declination")
        // The setting altitude is 0.7275 × parallax − 0.5667, and sin(parallax) = 6378.14 km / distance.
        val distance = 6378.14 / sin((settingAltitude + 0.5667) / 0.7275 * PI / 180)
        // The distance recovered from the setting altitude must be within half a kilometre.
        assertNear(368409.7, distance, 0.5, "distance")
    }

    @Test
    fun phaseInstantsAndLunationNumbers() {
        // Lunations 297 to 299 hold the new moons of January to March 2024.
        listOf("2024-01-11T11:57", "2024-02-09T22:59", "2024-03-10T09:00").forEachIndexed { i, it ->
            assertWithinAMinute("$it:00Z", MoonPhaseInstants.instant(297 + i, NEW))
        }
        // The full moons of the same lunations come about half a lunation later.
        listOf("2024-01-25T17:54", "2024-02-24T12:30", "2024-03-25T07:00").forEachIndexed { i, it ->
            assertWithinAMinute("$it:00Z", MoonPhaseInstants.instant(297 + i, FULL))
        }
        // An instant three minutes after a new moon maps back to that new moon's lunation.
        assertEquals(297, MoonPhaseInstants.lunationNear(Instant.parse("2024-01-11T12:00:00Z"), NEW))
        // From 2024-03-01 the latest new moon is the February one, since March's comes after.
        assertWithinAMinute("2024-02-09T22:59:00Z", MoonPhaseInstants.latestAtOrBefore(Instant.parse("2024-03-01T00:00:00Z"), NEW))
        // The phases come in order, and each instant leads back to its own lunation.
        val instants = (-2..2).flatMap { k ->
            PrincipalPhase.entries.map { phase ->
                MoonPhaseInstants.instant(k, phase).also { assertEquals(k, MoonPhaseInstants.lunationNear(it, phase)) }
            }
        }
        // Lunations -2 to 2, with four phases each, must already be in time order.
        assertEquals(instants.sorted(), instants)
        // Index 4 is the new moon of lunation -1, and given its own instant, latestAtOrBefore
        // returns it unchanged.
        assertEquals(instants[4], MoonPhaseInstants.latestAtOrBefore(instants[4], NEW))
    }

    @Test
    fun moonRules() {
        // Phase rules match the day of the exact instant, which are the same days as the instants
        // above.
        assertDates("Moon(FULL)", "2024-01-01", "2024-03-31", "2024-01-25", "2024-02-24", "2024-03-25")
        assertDates("Moon(NEW)", "2024-01-01", "2024-03-31", "2024-01-11", "2024-02-09", "2024-03-10")
        assertDates("Moon(50, WAXING)", "2024-01-01", "2024-03-31", "2024-01-18", "2024-02-16", "2024-03-17")
        assertDates("Moon(WAXING_CRESCENT)", "2024-01-01", "2024-03-31", "2024-01-15", "2024-02-14", "2024-03-14")
        // A range matches every day whose lit share lies inside it: here the new moon's day and
        // the two days after it.
        assertDates("Moon(0..5, WAXING)", "2024-01-01", "2024-01-31", "2024-01-11", "2024-01-12", "2024-01-13")
        // A tithi rule needs a place, and waxing tithi 15 lands on the full-moon days.
        assertDates("Tithi(15, WAXING)", "2024-01-01", "2024-03-31", "2024-01-25", "2024-02-24", "2024-03-25",
            place = GeoPoint(28.6139, 77.2090))
        // 150 is outside 0..100 and is refused when the rule is parsed.
        assertFailsWith<IllegalArgumentException> { MoonTarget.parse("150") }
    }

    @Test
    fun nineteenthCenturyPhasesKeepTheirDates() {
        // The new moons of 1806-02-18T15:05Z and 1807-02-07T14:30Z begin these years in UTC+8.
        assertDates("Chinese(1FirstMonth)", "1806-01-01", "1807-12-31", "1806-02-18", "1807-02-07")
    }

    @Test
    fun easterRulesInBothReckonings() {
        // Western Easter for three years; Good Friday comes two days earlier.
        assertDates("Easter", "2024-01-01", "2026-12-31", "2024-03-31", "2025-04-20", "2026-04-05")
        assertDates("Easter(GoodFriday)", "2024-01-01", "2026-12-31", "2024-03-29", "2025-04-18", "2026-04-03")
        // Orthodox Easter matches the Western date in 2025 but not in 2024 or 2026.
        assertDates("Easter(ORTHODOX)", "2024-01-01", "2026-12-31", "2024-05-05", "2025-04-20", "2026-04-12")
        assertDates("Easter", "2000-01-01", "2000-12-31", "2000-04-23")
        assertDates("Easter(ORTHODOX)", "2000-01-01", "2000-12-31", "2000-04-30")
    }

    @Test
    fun sunLongitudeRules() {
        // A solar-term rule gives the local day on which the sun reaches the named term.
        assertDates("SolarTerm(QINGMING)", "2024-01-01", "2026-12-31", "2024-04-04", "2025-04-04", "2026-04-04")
        assertDates("SolarTerm(DONGZHI)", "2024-01-01", "2026-12-31", "2024-12-21", "2025-12-21", "2026-12-21")
        // SankrantiRule is built directly with an explicit zone, without going through
        // RuleFactory.
        val makara = SankrantiRule("Sankranti(MAKARA)", LocalDate(2024, 1, 1), TimeZone.of("Asia/Kolkata"))
        assertEquals(listOf("2024-01-15", "2025-01-14"),
            makara.occurrencesBetween(LocalDate(2024, 1, 1), LocalDate(2025, 12, 31))?.map { it.toString() })
    }

    @Test
    fun sunTimesThroughTheEngine() {
        // Times come out as London wall time at London's coordinates.
        val clock = RuleClock(LocalTime(0, 0), TimeZone.of("Europe/London"), GeoPoint(51.5072, -0.1276))
        val day = LocalDate(2024, 6, 21)
        fun times(rule: String) = EventEngine("sun", listOf(rule), day, clock = clock).positionsBetween(day, day).map { it.toString() }
        assertEquals(listOf("2024-06-21T04:43"), times("Sunrise"))
        // Sunset may be reported in either of two adjacent minutes.
        assertTrue(times("Sunset").single() in setOf("2024-06-21T21:21", "2024-06-21T21:22"))
        // On this date London wall time is UTC+1, so solar noon reads just after 13:00.
        assertEquals(listOf("2024-06-21T13:02"), times("Sun(NOON)"))
    }
}
