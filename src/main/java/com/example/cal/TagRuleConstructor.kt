package com.example.cal

import com.example.cal.rules.TagRule

import kotlinx.datetime.LocalDate

/**
 * A function object, so it can be passed wherever this five-argument rule-building function type
 * is expected.
 */
internal object TagRuleConstructor : (
    String, LocalDate, CategoryDateProvider, String, String?
) -> TagRule {
    override fun invoke(
        match: String,
        startDate: LocalDate,
        calendar: CategoryDateProvider,
        categoryName: String,
        versionLabel: String?,
    ): TagRule =
        TagRule(match, startDate, calendar, categoryName, versionLabel)
}
