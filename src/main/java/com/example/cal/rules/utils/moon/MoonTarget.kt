/*
 * Reads a moon rule's argument into one of three targets: a named phase, a single lit percentage
 * or a percentage range. Percentages are checked against 0..100 as they are read, and a range
 * keeps its bounds as Doubles.
 */
package com.example.cal.rules.utils.moon

/** What a moon rule looks for: a named phase, a lit percentage, or a range of them. */
sealed class MoonTarget {
    class Phase(val phase: MoonPhase) : MoonTarget()

    class Illumination(val percent: Int) : MoonTarget()

    class IlluminationRange(val startPercent: Double, val endPercent: Double) : MoonTarget()

    companion object {
        /**
         * Reads `a..b` as a range, digits as a percentage and anything else as a [MoonPhase]
         * name. Throws IllegalArgumentException for an unknown name, a percentage outside
         * 0..100 or a range whose start is past its end, none of which could ever match.
         */
        fun parse(text: String): MoonTarget = when {
            ".." in text -> {
                // Each side of a..b must be a whole percentage, so "0..5" gives 0.0..5.0.
                val (start, end) = text.split("..").map(::percent)
                require(start <= end) { "Moon range starts past its end: $text" }
                IlluminationRange(start.toDouble(), end.toDouble())
            }
            // Digits alone give a single percentage, such as 50.
            text.all(Char::isDigit) -> Illumination(percent(text))
            else -> Phase(MoonPhase.valueOf(text))
        }

        private fun percent(text: String): Int =
            text.toInt().also { require(it in 0..100) { "Moon illumination must be 0..100 percent: $text" } }
    }
}
