package com.example.cal

import com.example.cal.rules.FeedRule

import kotlinx.datetime.LocalDate

/**
 * Unlike the tag and event builders, this takes no version label, so FeedRule gets four values.
 */
internal object FeedRuleConstructor : (
    String, LocalDate, CategoryDateProvider, String
) -> FeedRule {
    override fun invoke(
        match: String,
        startDate: LocalDate,
        calendar: CategoryDateProvider,
        categoryName: String,
    ): FeedRule =
        FeedRule(match, startDate, calendar, categoryName)
}
