package com.example.cal.rules

import com.example.cal.AbstractRule
import com.example.cal.CategoryDateProvider
import kotlinx.datetime.LocalDate

/** Resolves its dates against a [CategoryDateProvider], either for a whole
 * category or for one member of it. */
class CategoryRule(
    ruleText: String,
    eventStartDate: LocalDate,
    private val provider: CategoryDateProvider,
    private val category: String,
    private val member: String? = null,
) : AbstractRule(ruleText, eventStartDate) {

    /**
     * The provider is asked again on every call; nothing is cached. Dates before eventStartDate
     * are dropped.
     */
    private fun resolveDates(): List<LocalDate> =
        (if (member != null) provider.getDatesForMember(category, member) else provider.getDatesForCategory(category))
            .filter { it >= eventStartDate }

    override fun ruleToNL(): String = member?.let { "$it from $category" } ?: "every $category"

    override fun occursOn(date: LocalDate?): Boolean {
        return (date != null) && (date in resolveDates())
    }

    override fun _nextOccurrence(previousDate: LocalDate?): LocalDate? {
        return if (previousDate == null) {
            // Without a previous date this is the earliest date, or null if the provider has none.
            resolveDates().minOrNull()
        }
        else {
            // Only dates strictly after the previous date count.
            resolveDates().filter { it > previousDate }.minOrNull()
        }
    }

    override fun _occurrencesBetween(windowStartDate: LocalDate?, windowEndDate: LocalDate?): List<LocalDate>? {
        if (windowStartDate == null || windowEndDate == null) {
            return null
        }
        // Both window ends are inclusive, and dates keep the provider's order.
        return resolveDates().filter { it in windowStartDate..windowEndDate }
    }

    companion object {
        /**
         * Each name must contain a lowercase letter, so an all-capital word such as WAXING never
         * matches.
         */
        val REGEX = Regex("""^([A-Z][a-zA-Z]*[a-z][a-zA-Z]*)(?:\(([A-Z][a-zA-Z]*[a-z][a-zA-Z]*)\))?$""")
        fun matches(input: String): Boolean = REGEX.matches(input)
    }
}
