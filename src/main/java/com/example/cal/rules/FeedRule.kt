/*
 * Dates of a named feed, taken from the provider.
 */
package com.example.cal.rules

import com.example.cal.CategoryDateProvider
import kotlinx.datetime.LocalDate

/**
 * `Feed(NAME)` — all dates of the named feed, taken from [provider].
 */
class FeedRule(
    ruleText: String,
    eventStartDate: LocalDate,
    private val provider: CategoryDateProvider,
    private val feed: String,
) : NamespacedSelectorRule(ruleText, eventStartDate) {

    /**
     * The window bounds are passed in but not used; the provider call receives only the feed name.
     */
    override fun resolveDates(windowStart: LocalDate, windowEnd: LocalDate): List<LocalDate> =
        provider.getDatesForFeed(feed)

    override fun ruleToNL(): String = "the $feed feed"

    companion object {
        val REGEX = Regex("^Feed\\(([A-Z][A-Za-z0-9]*)\\)$")

        fun matches(input: String): Boolean = input.matches(REGEX)
    }
}
