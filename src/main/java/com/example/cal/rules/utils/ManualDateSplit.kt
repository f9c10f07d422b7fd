package com.example.cal.rules.utils

/**
 * A pattern together with the manually added dates split off from it.
 */
data class ManualDateSplit(
    /** The automatic rules. */
    val pattern: String,
    /** The manually added part. */
    val manual: String,
) {
    val manualClauses: List<String> get() = splitTopLevel(manual)

    /**
     * True for any non-empty manual text, even whitespace only.
     */
    val hasManual: Boolean get() = manual.isNotEmpty()
}
