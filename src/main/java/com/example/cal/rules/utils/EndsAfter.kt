package com.example.cal.rules.utils

/**
 * `ENDS_AFTER(n)` — iteration bound for occurrence count ending.
 */
object EndsAfter {
    /** `n` is expected to be >=1*/
    val REGEX = Regex("^ENDS_AFTER\\(([1-9]\\d*)\\)$")

    /** Duration form, `P{n}{unit}` with the unit spelled as a [DurationUnit] name */
    val DURATION_REGEX = Regex(
        "^ENDS_AFTER\\(P([1-9]\\d*)(Minute|Hour|Day|Week|Month|Year)\\)$"
    )

    /**
     * True for either form. Counts too large for Int match the regex but parse to null, so they
     * are rejected.
     */
    fun matches(input: String): Boolean = parse(input) != null || parseDuration(input) != null

    /**Occurrence count form only.*/
    fun parse(input: String): Int? =
        REGEX.matchEntire(input.trim())?.groupValues?.get(1)?.toIntOrNull()

    /** Duration form only, null when `input` is the occurrence count form or anything else.*/
    fun parseDuration(input: String): BoundDuration? {
        val match = DURATION_REGEX.matchEntire(input.trim()) ?: return null
        val amount = match.groupValues[1].toIntOrNull() ?: return null
        // valueOf cannot throw here while the regex alternatives stay a subset of DurationUnit
        // names.
        return BoundDuration(amount, DurationUnit.valueOf(match.groupValues[2]))
    }

    /**
     * Only counts of 1 or more round-trip through parse.
     */
    fun clause(count: Int): String = "ENDS_AFTER($count)"

    fun clause(duration: BoundDuration): String = "ENDS_AFTER(P${duration.amount}${duration.unit.name})"

}
