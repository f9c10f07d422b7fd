package com.example.cal.rules.utils.solar

/**
 * An altitude of the sun's centre, in degrees, whose crossing marks an event in the sky.
 */
internal enum class SunAngle(val altitude: Double, val readable: String) {

    /**
     * Sunrise and sunset.
     */
    HORIZON(-0.833, ""),

    /**
     * Six degrees below the horizon.
     */
    CIVIL(-6.0, "civil"),

    /**
     * Twelve degrees below the horizon.
     */
    NAUTICAL(-12.0, "nautical"),

    /**
     * Eighteen degrees below the horizon.
     */
    ASTRONOMICAL(-18.0, "astronomical");

    companion object {
        /** The angle whose name is [token], other than [HORIZON]; null if there is none. */
        fun fromToken(token: String): SunAngle? = entries.firstOrNull {
            // Matches the constant name exactly, not readable, so "CIVIL" is found and "civil" is
            // not. HORIZON is never returned.
            it != HORIZON && it.name == token
        }
    }
}
