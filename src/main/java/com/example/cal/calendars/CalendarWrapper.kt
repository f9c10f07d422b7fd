package com.example.cal.calendars

/**
 * The [CalendarSystem]s addressable by keyword, as a closed set.
 *
 * @property keyword The exact token for this wrapper, e.g. `Hijri`.
 * @property default The system used when no variant is named.
 * @property variants The systems selectable by variant name, e.g. `CIVIL` for
 *   [TabularHijriCalendar.CIVIL]. Empty for most wrappers.
 */
enum class CalendarWrapper(
    val keyword: String,
    val displayName: String,
    val default: CalendarSystem,
    val variants: Map<String, CalendarSystem> = emptyMap(),
) {
    /**
     * Keywords must stay distinct, because forKeyword returns the first exact match and a repeated
     * keyword would hide later entries. Entry order is also the order of KEYWORDS.
     */
    CHINESE("Chinese", "Chinese", LunisolarCalendar.CHINESE),
    KOREAN("Korean", "Korean", LunisolarCalendar.KOREAN),
    VIETNAMESE("Vietnamese", "Vietnamese", LunisolarCalendar.VIETNAMESE),
    HEBREW("Hebrew", "Hebrew", HebrewCalendar),
    HIJRI(
        keyword = "Hijri",
        displayName = "Hijri",
        default = UmmAlQuraCalendar,
        variants = mapOf(
            "UMM_AL_QURA" to UmmAlQuraCalendar,
            "CIVIL" to TabularHijriCalendar.CIVIL,
            "ASTRONOMICAL" to TabularHijriCalendar.ASTRONOMICAL,
        ),
    ),
    PERSIAN("Persian", "Persian", PersianCalendar),
    COPTIC("Coptic", "Coptic", CopticCalendar.COPTIC),
    /**
     * Lookup uses the keyword, so "Ethiopic" matches and "Ethiopian" does not.
     */
    ETHIOPIC("Ethiopic", "Ethiopian", CopticCalendar.ETHIOPIC),
    JULIAN("Julian", "Julian", JulianCalendar),
    /**
     * Matching is exact, so the accented display name is not accepted as a keyword.
     */
    BAHAI("Bahai", "Badí'", BadiCalendar),
    /** Default: the Purnimanta reckoning at Ujjain. */
    BIKRAMI(
        keyword = "Bikrami",
        displayName = "Bikrami",
        default = BikramiCalendar.at(BikramiCalendar.Reckoning.PURNIMANTA, BikramiCalendar.UJJAIN),
        variants = mapOf(
            "PURNIMANTA" to BikramiCalendar.at(BikramiCalendar.Reckoning.PURNIMANTA, BikramiCalendar.UJJAIN),
            "AMANTA" to BikramiCalendar.at(BikramiCalendar.Reckoning.AMANTA, BikramiCalendar.UJJAIN),
            "NEPAL" to NepalCalendar,
            "SOLAR" to SankrantiCalendar.PUNJABI,
        ),
    ),
    THAI("Thai", "Thai lunar", ThaiLunarCalendar),
    MYANMAR("Myanmar", "Myanmar", MyanmarCalendar),
    TAMIL("Tamil", "Tamil", SankrantiCalendar.TAMIL),
    MALAYALAM("Malayalam", "Malayalam", SankrantiCalendar.MALAYALAM),
    BENGALI("Bengali", "Bengali", SankrantiCalendar.BENGALI),
    ODIA("Odia", "Odia", SankrantiCalendar.ODIA),
    /** Default: [ZoroastrianCalendar.SHAHANSHAHI]. */
    ZOROASTRIAN(
        keyword = "Zoroastrian",
        displayName = "Zoroastrian",
        default = ZoroastrianCalendar.SHAHANSHAHI,
        variants = mapOf(
            "SHAHANSHAHI" to ZoroastrianCalendar.SHAHANSHAHI,
            "KADMI" to ZoroastrianCalendar.KADMI,
            "FASLI" to ZoroastrianCalendar.FASLI,
        ),
    ),
    ;

    /**
     * The [CalendarSystem] for the given variant names (`["CIVIL"]` for the civil Hijri).
     *
     * @return [default] for no names, the named variant for one, and `null` when there is
     *   more than one name or this wrapper has no variant by that name.
     */
    fun calendarFor(variantNames: List<String>): CalendarSystem? = when (variantNames.size) {
        // For HIJRI and ZOROASTRIAN the default is also listed as a variant, so naming that
        // variant gives the same system.
        0 -> default
        // Names are matched case-sensitively. A wrapper with no variants returns null for any
        // single name.
        1 -> variants[variantNames[0]]
        else -> null
    }

    /**
     * KEYWORDS begins "Chinese|Korean|Vietnamese|Hebrew|Hijri".
     */
    companion object {
        /** The wrapper for a keyword, or `null` when the keyword names no wrapper. */
        fun forKeyword(keyword: String): CalendarWrapper? =
            entries.firstOrNull { it.keyword == keyword }

        /** All keywords joined by `|`, in declaration order. */
        val KEYWORDS: String =
            entries.joinToString("|") { it.keyword }
    }
}
