package com.example.cal

import com.example.cal.rules.BusyRule

import kotlinx.datetime.LocalDate

/**
 * Unlike the tag and event builders, this takes no optional owner, so BusyRule gets four values.
 */
internal object BusyRuleConstructor : (
    String, LocalDate, CategoryDateProvider, String
) -> BusyRule {
    override fun invoke(
        ruleText: String,
        startDate: LocalDate,
        provider: CategoryDateProvider,
        owner: String,
    ): BusyRule =
        BusyRule(ruleText, startDate, provider, owner)
}
