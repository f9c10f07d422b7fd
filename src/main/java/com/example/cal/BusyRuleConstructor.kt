package com.example.cal

import com.example.cal.rules.BusyRule

import kotlinx.datetime.LocalDate

/**
 * Unlike the tag and event builders, this takes no version label, so BusyRule gets four values.
 */
internal object BusyRuleConstructor : (
    String, LocalDate, CategoryDateProvider, String
) -> BusyRule {
    override fun invoke(
        match: String,
        startDate: LocalDate,
        calendar: CategoryDateProvider,
        categoryName: String,
    ): BusyRule =
        BusyRule(match, startDate, calendar, categoryName)
}
