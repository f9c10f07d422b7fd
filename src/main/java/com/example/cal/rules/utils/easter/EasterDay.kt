package com.example.cal.rules.utils.easter

/**
 * Easter-related days, each a fixed offset in days from Easter Sunday.
 *
 * @property readable default human-readable name ("Good Friday").
 * @property tokens rule tokens that name this day.
 * @property alsoNamed additional names that [fromToken] maps to this day.
 */
enum class EasterDay(
    val offsetDays: Int,
    val readable: String,
    val tokens: List<String>,
    private val alsoNamed: List<String> = emptyList(),
) {
    /**
     * Offsets count days from Easter Sunday. For example, ASCENSION at 39 falls on the Thursday 39
     * days after it.
     */
    CLEAN_MONDAY(-48, "Clean Monday", listOf("CleanMonday")),
    SHROVE_TUESDAY(-47, "Shrove Tuesday", listOf("ShroveTuesday")),
    ASH_WEDNESDAY(-46, "Ash Wednesday", listOf("AshWednesday")),
    MOTHERING_SUNDAY(-21, "Mothering Sunday", listOf("MotheringSunday")),
    PALM_SUNDAY(-7, "Palm Sunday", listOf("PalmSunday")),
    MAUNDY_THURSDAY(-3, "Maundy Thursday", listOf("MaundyThursday")),
    GOOD_FRIDAY(-2, "Good Friday", listOf("GoodFriday")),
    HOLY_SATURDAY(-1, "Holy Saturday", listOf("HolySaturday")),
    SUNDAY(0, "Easter Sunday", listOf("Sunday")),
    MONDAY(1, "Easter Monday", listOf("Monday")),
    ASCENSION(39, "Ascension Day", listOf("Ascension")),
    /**
     * WHIT_SUNDAY is not an entry name, so this alias lets that spelling resolve to PENTECOST.
     */
    PENTECOST(49, "Whit Sunday", listOf("Pentecost", "WhitSunday"), listOf("WHIT_SUNDAY")),
    WHIT_MONDAY(50, "Whit Monday", listOf("WhitMonday")),
    TRINITY_SUNDAY(56, "Trinity Sunday", listOf("TrinitySunday")),

    /** Thursday after Trinity Sunday. */
    CORPUS_CHRISTI(60, "Corpus Christi", listOf("CorpusChristi")),
    ;

    companion object {
        /**
         * Exact, case-sensitive match on entry name, alias or token. The first entry in
         * declaration order wins, and null means no match.
         */
        fun fromToken(token: String): EasterDay? =
            entries.firstOrNull { token == it.name || token in it.alsoNamed || token in it.tokens }
    }
}
