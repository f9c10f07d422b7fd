package com.example.cal.calendars

import com.example.cal.extensions.plusDays
import com.example.cal.rules.utils.astronomy.SolarTerms
import kotlinx.datetime.LocalDate

/**
 * Badí' calendar. Days run from sunset to sunset as seen from Tehran, so
 * [dayReckoning] is a [SunsetReckoning] and a `LocalDate` stands for a
 * sunset-to-sunset day. Year 1 began on March 21, 1844.
 */
object BadiCalendar : CalendarSystem {

  const val TEHRAN_LATITUDE = 35.6892
  const val TEHRAN_LONGITUDE = 51.3890

  private val AYYAM_I_HA = MonthLabel(18, true)

  override val dayReckoning: DayReckoning = SunsetReckoning(TEHRAN_LATITUDE, TEHRAN_LONGITUDE)

  override val monthNames: Map<String, MonthLabel> = buildMap {
    // The eighteen named months, then Ayyám-i-Há, then the nineteenth month, Ala.
    for ((index, name) in listOf(
      "Baha",
      "Jalal",
      "Jamal",
      "Azamat",
      "Nur",
      "Rahmat",
      "Kalimat",
      "Kamal",
      "Asma",
      "Izzat",
      "Mashiyyat",
      "Ilm",
      "Qudrat",
      "Qawl",
      "Masail",
      "Sharaf",
      "Sultan",
      "Mulk",
    ).withIndex()) put(name, MonthLabel(index + 1))
    put("AyyamIHa", AYYAM_I_HA)
    put("Ala", MonthLabel(19))
  }

  /**
   * Naw-Rúz, the first day of [year]: taken from the official table where it
   * covers the year, March 21 for earlier years, and the astronomical vernal
   * equinox for later ones.
   */
  fun nawRuz(year: Int): LocalDate {
    val index = year - FIRST_OFFICIAL_YEAR
    return when {
      index in OFFICIAL_NAW_RUZ_DAY.indices -> LocalDate(year + YEAR_ZERO, 3, OFFICIAL_NAW_RUZ_DAY[index])
      // Checked after the table, so only years before 172 reach here.
      year < FIRST_OFFICIAL_YEAR -> LocalDate(year + YEAR_ZERO, 3, 21)
      else -> astronomicalNawRuz(year)
    }
  }

  /**
   * The sunset-to-sunset day in Tehran that contains the vernal equinox of
   * Badí' year [year].
   */
  internal fun astronomicalNawRuz(year: Int): LocalDate {
    val equinox = SolarTerms.instant(year + YEAR_ZERO, 0)
    // With sunset reckoning, an equinox after Tehran's sunset falls on the next date.
    return dayReckoning.dateOf(equinox)
  }

  override fun monthsOf(year: Int): List<CalendarMonth> {
    val start = nawRuz(year)
    val end = nawRuz(year + 1)
    // Days from this Naw-Rúz up to the next one.
    val dayCount = (end.toEpochDays() - start.toEpochDays()).toInt()

    return buildList {
      var currentMonthStart = start
      (1..18).forEach { month ->
        add(CalendarMonth(year, MonthLabel(month), currentMonthStart, 19))
        currentMonthStart = currentMonthStart.plusDays(19)
      }
      // Ayyám-i-Há takes whatever days the nineteen 19-day months leave over.
      add(CalendarMonth(year, AYYAM_I_HA, currentMonthStart, dayCount - 19 * 19))
      // A 365-day year leaves 4 days and a 366-day year leaves 5, so Ala always ends the day
      // before the next Naw-Rúz.
      currentMonthStart = currentMonthStart.plusDays(dayCount - 19 * 19)
      add(CalendarMonth(year, MonthLabel(19), currentMonthStart, 19))
    }
  }

  /**
   * The Badí' year that begins in date's Gregorian year, or the one before it if date precedes
   * that year's Naw-Rúz. January 10, 2025 gives 182 - 1 = 181.
   */
  override fun yearOf(date: LocalDate): Int = (date.year - YEAR_ZERO).let { if (date >= nawRuz(it)) it else it - 1 }

  private const val FIRST_OFFICIAL_YEAR = 172

  /**
   * Official Naw-Rúz days in March: year `[index] + 172` began on March
   * `OFFICIAL_NAW_RUZ_DAY[index]`.
   */
  private val OFFICIAL_NAW_RUZ_DAY: IntArray = intArrayOf(
    21, 20, 20, 21, 21, 20, 20, 21, 21, 20, // 2015-2024
    20, 21, 21, 20, 20, 20, 21, 20, 20, 20, // 2025-2034
    21, 20, 20, 20, 21, 20, 20, 20, 21, 20, // 2035-2044
    20, 20, 21, 20, 20, 20, 21, 20, 20, 20, // 2045-2054
    21, 20, 20, 20, 20, 20, 20, 20, 20, 20, // 2055-2064
  )

  /**
   * For example, Badí' year 172 is Gregorian 2015.
   */
  private const val YEAR_ZERO = 1843 // Gregorian year = Badí' year + YEAR_ZERO
}
