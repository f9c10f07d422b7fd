package com.example.cal

import com.example.cal.rules.FeedRule

import kotlinx.datetime.LocalDate

/**
 * Unlike the tag and event builders, this takes no optional owner, so FeedRule gets four values.
 */
internal object FeedRuleConstructor : (
    String, LocalDate, CategoryDateProvider, String
) -> FeedRule {
    override fun invoke(
        ruleText: String,
        startDate: LocalDate,
        provider: CategoryDateProvider,
        feed: String,
    ): FeedRule =
        FeedRule(ruleText, startDate, provider, feed)
}
