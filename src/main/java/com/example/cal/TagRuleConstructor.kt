/*
 * Function object that builds a TagRule and can be passed wherever this five-argument function
 * type is expected.
 */
package com.example.cal

import com.example.cal.rules.TagRule

import kotlinx.datetime.LocalDate

internal object TagRuleConstructor : (
    String, LocalDate, CategoryDateProvider, String, String?
) -> TagRule {
    /**
     * Forwards each argument unchanged and in order, so a null owner stays null.
     */
    override fun invoke(
        ruleText: String,
        startDate: LocalDate,
        provider: CategoryDateProvider,
        tag: String,
        owner: String?,
    ): TagRule =
        TagRule(ruleText, startDate, provider, tag, owner)
}
