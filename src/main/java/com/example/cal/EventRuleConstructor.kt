package com.example.cal

import com.example.cal.rules.EventRule

import kotlinx.datetime.LocalDate

/**
 * A function object, so it can be passed wherever this five-argument rule-building function type
 * is expected.
 */
internal object EventRuleConstructor : (
    String, LocalDate, CategoryDateProvider, String, String?
) -> EventRule {
    override fun invoke(
        match: String,
        startDate: LocalDate,
        calendar: CategoryDateProvider,
        categoryName: String,
        versionLabel: String?,
    ): EventRule =
        EventRule(match, startDate, calendar, categoryName, versionLabel)
}
