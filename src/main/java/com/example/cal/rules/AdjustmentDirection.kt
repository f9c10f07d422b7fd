package com.example.cal.rules

/**
 * Adjustment direction for an [AdjustedRule]: `{TYPE}~{DIR}{ANCHOR}`.
 *
 *   BEFORE       <   the closest TYPE occurrence before ANCHOR
 *   ON_OR_BEFORE <=  the ANCHOR itself if TYPE applies, else as BEFORE
 *   AFTER        >   the closest TYPE occurrence after ANCHOR
 *   ON_OR_AFTER  >=  the ANCHOR itself if TYPE applies, else as AFTER
 *   NEAREST      =   the nearest TYPE occurrence, earlier wins on a tie
 */
enum class AdjustmentDirection(val symbol: String) {
    BEFORE("<"),
    ON_OR_BEFORE("<="),
    AFTER(">"),
    ON_OR_AFTER(">="),
    NEAREST("="),
    ;

    companion object {
        /**
         * Unknown symbols give null rather than throwing; the symbols are distinct, so at most one
         * entry matches.
         */
        fun fromString(s: String): AdjustmentDirection? = AdjustmentDirection.entries.firstOrNull { it.symbol == s }
    }
}
