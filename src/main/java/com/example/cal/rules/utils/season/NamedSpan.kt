/*
 * Lists the multi-day date spans the calendar rules can name, each with a lookup token, a readable
 * name and one or more forms giving start and end dates. The dates are stored as unparsed
 * expressions: a plain day and month, a date in another calendar, or an offset from an anchor
 * date. Nothing in this file interprets them. fromToken turns a rule's token back into its entry.
 */
package com.example.cal.rules.utils.season

/**
 * An enum of all multi-day date spans that we explicitly know about.
 * Any span mentioned in rules should be here.
 */
enum class NamedSpan(
    val token: String,
    val readable: String,
    /** Each form's start- and end-date, keyed by form name (null for the default form) */
    val forms: Map<String?, Pair<String, String>>
) {
    /**
     * The default form repeats the WESTERN pair, so asking for no form or for "WESTERN" gives the
     * same dates, and the span crosses the year end.
     */
    TWELVE_DAYS("TwelveDays", "the Twelve Days of Christmas", mapOf(
        null to ("25Dec" to "5Jan"),
        "WESTERN" to ("25Dec" to "5Jan"),
        "ORTHODOX" to ("Julian(25Dec)" to "Julian(5Jan)")
    )),
    /**
     * Both ends count back from Orthodox Easter, so the start at 55 days before comes ahead of the
     * end at 49 days before.
     */
    MASLENITSA("Maslenitsa", "Maslenitsa", mapOf(
        null to ("Easter(ORTHODOX)-P55Day" to "Easter(ORTHODOX)-P49Day"),
        "ORTHODOX" to ("Easter(ORTHODOX)-P55Day" to "Easter(ORTHODOX)-P49Day")
    )),
    NATIVITY_FAST("NativityFast", "the Nativity Fast", mapOf(
        null to ("Julian(15Nov)" to "Julian(24Dec)")
    )),
    DORMITION_FAST("DormitionFast", "the Dormition Fast", mapOf(
        null to ("Julian(1Aug)" to "Julian(14Aug)")
    )),
    /**
     * Forms can differ in only one end: the default runs to 22 Nisan, while "ISRAEL" stops at 21
     * Nisan.
     */
    PASSOVER("Passover", "Passover", mapOf(
        null to ("Hebrew(15Nisan)" to "Hebrew(22Nisan)"),
        "ISRAEL" to ("Hebrew(15Nisan)" to "Hebrew(21Nisan)")
    )),
    SUKKOT("Sukkot", "Sukkot", mapOf(
        null to ("Hebrew(15Tishrei)" to "Hebrew(21Tishrei)")
    )),
    /**
     * The end is written as an offset from the start date, not as a fixed day of the month.
     */
    HANUKKAH("Hanukkah", "Hanukkah", mapOf(
        null to ("Hebrew(25Kislev)" to "Hebrew(25Kislev)+P7Day")
    )),
    DAYS_OF_AWE("DaysOfAwe", "the Days of Awe", mapOf(
        null to ("Hebrew(1Tishrei)" to "Hebrew(10Tishrei)")
    )),
    OMER("Omer", "the Omer", mapOf(
        null to ("Hebrew(16Nisan)" to "Hebrew(5Sivan)")
    )),
    NAVRATRI("Navratri", "Navratri", mapOf(
        null to  ("Bikrami(1Ashvin, WAXING)" to "Bikrami(9Ashvin, WAXING)"),
        "CHAITRA" to ("Bikrami(1Chaitra, WAXING)" to "Bikrami(9Chaitra, WAXING)")
    )),
    DURGA_PUJA("DurgaPuja", "Durga Puja", mapOf(
        null to ("Bikrami(6Ashvin, WAXING)" to "Bikrami(10Ashvin, WAXING)")
    )),
    DASHAIN("Dashain", "Dashain", mapOf(
        null to ("Bikrami(1Ashvin, WAXING)" to "Bikrami(15Ashvin, WAXING)")
    )),
    /**
     * The start is in the waning half and the end in the waxing half, so the day numbers alone (13
     * then 2) do not show the order.
     */
    TIHAR("Tihar", "Tihar", mapOf(
        null to ("Bikrami(13Kartika, WANING)" to "Bikrami(2Kartika, WAXING)")
    )),
    CHHATH("Chhath", "Chhath", mapOf(
        null to ("Bikrami(4Kartika, WAXING)" to "Bikrami(7Kartika, WAXING)")
    )),
    /**
     * The start uses a negative day number, unlike every other entry.
     */
    PONGAL("Pongal", "Pongal", mapOf(
        null to ("Tamil(-1Margazhi)" to "Tamil(3Thai)")
    )),

    CHINESE_NEW_YEAR("ChineseNewYear", "Chinese New Year", mapOf(
        null to ("Chinese(1FirstMonth)" to "Chinese(15FirstMonth)")
    )),
    NOWRUZ("Nowruz", "Nowruz", mapOf(
        null to ("Persian(1Farvardin)" to "Persian(13Farvardin)"),
    )),
    GOLDEN_WEEK("GoldenWeek", "Golden Week", mapOf(
        null to ("29Apr" to "5May"),
    )),
    KWANZAA("Kwanzaa", "Kwanzaa", mapOf(
        null to ("26Dec" to "1Jan"),
    )),
    ;

    public companion object {
        /**
         * Linear scan with exact, case-sensitive comparison. An unknown token gives null.
         */
        fun fromToken(token: String): NamedSpan? = NamedSpan.entries.firstOrNull { it.token == token }
    }
}
