package com.example.cal.rules.utils.moon

import kotlin.math.pow
import kotlin.math.roundToLong
import kotlin.time.Instant

/**
 * Converts between instants and Julian dates, and carries the Earth-rotation correction
 * (ΔT) needed to use the moon math, which runs on Terrestrial Time ("dynamical time"),
 * with wall-clock times, which follow Universal Time.
 */
object AstronomicalTime {
    private const val MILLIS_PER_DAY = 86_400_000.0
    private const val SECONDS_PER_DAY = 86_400.0

    /** Julian day of the Unix epoch, 1970-01-01T00:00:00Z. */
    private const val UNIX_EPOCH_JD = 2440587.5

    /** Julian day of the J2000.0 epoch, 2000-01-01T12:00:00 TT. */
    const val J2000 = 2451545.0

    /**
     * UT Julian day at millisecond resolution, e.g. 1970-01-02T00:00:00Z gives 2440587.5 + 1 =
     * 2440588.5.
     */
    fun julianDay(instant: Instant): Double =
        UNIX_EPOCH_JD + instant.toEpochMilliseconds() / MILLIS_PER_DAY

    /**
     * Inverse of julianDay, rounded to the nearest millisecond.
     */
    fun instantOf(julianDayUt: Double): Instant =
        Instant.fromEpochMilliseconds(((julianDayUt - UNIX_EPOCH_JD) * MILLIS_PER_DAY).roundToLong())

    /** Moon-math input: TT = UT + ΔT. */
    fun ttFromUt(julianDayUt: Double): Double =
        julianDayUt + deltaTSeconds(decimalYear(julianDayUt)) / SECONDS_PER_DAY

    /** Wall-clock output: UT = TT − ΔT. */
    fun utFromTt(julianDayTt: Double): Double =
        julianDayTt - deltaTSeconds(decimalYear(julianDayTt)) / SECONDS_PER_DAY

    /**
     * Counts 365.25-day years from J2000, so J2000 + 365.25 gives exactly 2001.0.
     */
    private fun decimalYear(julianDay: Double): Double =
        2000.0 + (julianDay - J2000) / 365.25

    /**
     * ΔT = TT − UT in seconds for a decimal year. It is interpolated from measured values
     * from [FIRST_OBSERVED_YEAR] until [LAST_OBSERVED_YEAR], blended linearly towards the
     * polynomial value up to [BLEND_UNTIL], and taken from Espenak & Meeus polynomials
     * outside that span.
     */
    fun deltaTSeconds(year: Double): Double = when {
        year < FIRST_OBSERVED_YEAR -> espenakMeeus(year)
        // The upper bound is exclusive, so exactly 2026.0 falls to the blend and gets the last
        // measured value.
        year < LAST_OBSERVED_YEAR -> observed(year)
        // Ramps from the last measured value at 2026 to the polynomial at 2030, so ΔT has no jump
        // at either end; 2028 sits halfway between them.
        year < BLEND_UNTIL -> {
            val lastMeasured = OBSERVED.last()
            val anchor = espenakMeeus(BLEND_UNTIL.toDouble())
            val ramp = (year - LAST_OBSERVED_YEAR) / (BLEND_UNTIL - LAST_OBSERVED_YEAR)
            lastMeasured + (anchor - lastMeasured) * ramp
        }
        else -> espenakMeeus(year)
    }

    /** Linear interpolation between the observed values of neighbouring whole years. */
    private fun observed(year: Double): Double {
        // For years in [1955, 2026) the index runs 0..70, so index + 1 reaches at most 71, the
        // last entry.
        val index = (year - FIRST_OBSERVED_YEAR).toInt()
        val fraction = year - FIRST_OBSERVED_YEAR - index
        return OBSERVED[index] + (OBSERVED[index + 1] - OBSERVED[index]) * fraction
    }

    /** Observed ΔT at whole years [FIRST_OBSERVED_YEAR]..[LAST_OBSERVED_YEAR] inclusive. */
    private val OBSERVED = doubleArrayOf(
        30.41, 30.76, 31.34, 32.03, 32.65, 33.07, 33.36, 33.62, 33.96, 34.44,
        35.09, 35.95, 36.93, 37.95, 38.95, 39.93, 40.95, 42.14, 43.37, 44.48,
        45.48, 46.46, 47.52, 48.53, 49.59, 50.54, 51.38, 52.17, 52.96, 53.79,
        54.34, 54.87, 55.32, 55.82, 56.30, 56.86, 57.57, 58.31, 59.12, 59.98,
        60.79, 61.63, 62.30, 62.97, 63.47, 63.83, 64.09, 64.30, 64.47, 64.57,
        64.69, 64.85, 65.15, 65.46, 65.78, 66.07, 66.32, 66.60, 66.91, 67.28,
        67.64, 68.10, 68.59, 68.97, 69.22, 69.36, 69.36, 69.29, 69.20, 69.18,
        69.14, 69.11,
    ).toList()
    /**
     * OBSERVED must hold LAST_OBSERVED_YEAR − FIRST_OBSERVED_YEAR + 1 values, one per year: 72
     * here.
     */
    private const val FIRST_OBSERVED_YEAR = 1955
    private const val LAST_OBSERVED_YEAR = 2026
    private const val BLEND_UNTIL = 2030

    /** Espenak & Meeus polynomial fits, segmented by epoch. */
    private fun espenakMeeus(year: Double): Double = when {
        // Each bound is an exclusive upper limit, and the first matching segment wins. The 1800–1860
        // and 1860–1900 figures are those of the npm package astronomy-engine 2.1.19
        // (DeltaT_EspenakMeeus).
        year < 1860 -> {
            val t = year - 1800
            13.72 - 0.332447 * t + 0.0068612 * t.pow(2) + 0.0041116 * t.pow(3) - 0.00037436 * t.pow(4) +
                0.0000121272 * t.pow(5) - 0.0000001699 * t.pow(6) + 0.000000000875 * t.pow(7)
        }
        year < 1900 -> {
            val t = year - 1860
            7.62 + 0.5737 * t - 0.251754 * t.pow(2) + 0.01680668 * t.pow(3) - 0.0004473624 * t.pow(4) +
                t.pow(5) / 233174
        }
        year < 1920 -> {
            val t = year - 1900
            -2.79 + 1.494119 * t - 0.0598939 * t.pow(2) + 0.0061966 * t.pow(3) - 0.000197 * t.pow(4)
        }
        year < 1941 -> {
            val t = year - 1920
            21.20 + 0.84493 * t - 0.076100 * t.pow(2) + 0.0020936 * t.pow(3)
        }
        year < 1961 -> {
            val t = year - 1950
            29.07 + 0.407 * t - t.pow(2) / 233 + t.pow(3) / 2547
        }
        year < 1986 -> {
            val t = year - 1975
            45.45 + 1.067 * t - t.pow(2) / 260 - t.pow(3) / 718
        }
        year < 2005 -> {
            val t = year - 2000
            63.86 + 0.3345 * t - 0.060374 * t.pow(2) + 0.0017275 * t.pow(3) +
                0.000651814 * t.pow(4) + 0.00002373599 * t.pow(5)
        }
        year < 2050 -> {
            val t = year - 2000
            62.92 + 0.32217 * t + 0.005589 * t.pow(2)
        }
        else -> {
            // u counts centuries since 1820.
            val u = (year - 1820) / 100
            -20 + 32 * u.pow(2) - 0.5628 * (2150 - year)
        }
    }
}
