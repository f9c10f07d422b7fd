package com.example.cal.rules

import com.example.cal.CategoryDateProvider
import kotlinx.datetime.LocalDate

/**
 * Produces occurrences for dates when a named entity (person) is busy.
 *
 * Busy dates come from the caller via [CategoryDateProvider.getDatesForBusy].
 */
class BusyRule(
    ruleText: String,
    eventStartDate: LocalDate,
    private val provider: CategoryDateProvider,
    private val owner: String,
) : NamespacedSelectorRule(ruleText, eventStartDate) {

    /**
     * The provider alone decides which dates count as busy for this owner within the window.
     */
    override fun resolveDates(windowStart: LocalDate, windowEnd: LocalDate): List<LocalDate> =
        provider.getDatesForBusy(owner, windowStart, windowEnd)

    override fun ruleToNL(): String = "days $owner is busy"

    companion object {
        /**
         * The owner must start with an uppercase letter and contain only letters and digits.
         */
        val REGEX = Regex("^Busy\\(([A-Z][A-Za-z0-9]*)\\)$")
        fun matches(input: String): Boolean = REGEX.matches(input)
    }
}
