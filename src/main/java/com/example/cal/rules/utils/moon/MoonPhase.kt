/*
 * Lists the eight named moon phases with the direction and lit percentage a moon rule matches them
 * by. The percentages climb from 0 to 100 while the moon waxes and fall back while it wanes, so
 * 25, 50 and 75 each appear once per direction.
 */
package com.example.cal.rules.utils.moon

import com.example.cal.rules.utils.moon.MoonDirection.WANING
import com.example.cal.rules.utils.moon.MoonDirection.WAXING

/**
 * The named phases of the moon. The four principal ones match the day of their exact
 * instant; each of the others matches the day its lit percentage reaches [targetPercent]
 * while the moon moves in [direction].
 */
enum class MoonPhase(val direction: MoonDirection, val targetPercent: Double) {
    NEW(WAXING, 0.0),
    WAXING_CRESCENT(WAXING, 25.0),
    FIRST_QUARTER(WAXING, 50.0),
    WAXING_GIBBOUS(WAXING, 75.0),
    FULL(WANING, 100.0),
    WANING_GIBBOUS(WANING, 75.0),
    LAST_QUARTER(WANING, 50.0),
    WANING_CRESCENT(WANING, 25.0),
}
