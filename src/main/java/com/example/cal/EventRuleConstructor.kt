/*
 * Function object that builds an EventRule and can be passed wherever this five-argument function
 * type is expected.
 */
package com.example.cal

import com.example.cal.rules.EventRule

import kotlinx.datetime.LocalDate

internal object EventRuleConstructor : (
    String, LocalDate, CategoryDateProvider, String, String?
) -> EventRule {
    /**
     * Forwards each argument unchanged and in order, so a null owner stays null.
     */
    override fun invoke(
        ruleText: String,
        startDate: LocalDate,
        provider: CategoryDateProvider,
        event: String,
        owner: String?,
    ): EventRule =
        EventRule(ruleText, startDate, provider, event, owner)
}
