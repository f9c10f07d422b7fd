package com.example.cal.rules.utils.moon

/**
 * The four principal phases in the order they come in a lunation: each falls ordinal / 4 of a
 * lunation after the new moon, when the moon's elongation from the sun is ordinal × 90°.
 */
enum class PrincipalPhase { NEW, FIRST_QUARTER, FULL, LAST_QUARTER }
