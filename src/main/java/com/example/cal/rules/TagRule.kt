/*
 * Turns a `Tag` rule into dates by asking the category provider for a tag's dates inside a window,
 * and uses the owner-qualified lookup only when an owner was given.
 */
package com.example.cal.rules

import com.example.cal.CategoryDateProvider
import com.example.cal.SelectorRef
import kotlinx.datetime.LocalDate

/**
 * `Tag(Name)` or `Tag(Name@Owner)`: the dates the provider has for a tag, or for that tag
 * under one owner.
 */
class TagRule(
    ruleText: String,
    eventStartDate: LocalDate,
    private val provider: CategoryDateProvider,
    private val tag: String,
    private val owner: String? = null,
) : NamespacedSelectorRule(ruleText, eventStartDate) {
    override fun resolveDates(
        windowStart: LocalDate,
        windowEnd: LocalDate,
    ): List<LocalDate> =
        when (owner) {
            null -> provider.getDatesForTag(tag, windowStart, windowEnd)
            else -> provider.getDatesForTag(tag, owner, windowStart, windowEnd)
        }

    override fun ruleToNL(): String =
        when (owner) {
            null -> "the $tag tag"
            else -> "$owner's $tag tag"
        }

    /**
     * The selector holds only the tag, so `Tag(A@B)` and `Tag(A)` give the same reference.
     */
    override fun selectors(): Set<SelectorRef> = setOf(SelectorRef(SelectorRef.Kind.TAG, tag))

    companion object {
        // Group 1 is the tag and group 2 the optional owner; both must start uppercase, so
        // `Tag(holidays)` fails.
        val REGEX: Regex = Regex("^Tag\\(([A-Z][A-Za-z0-9]*)(?:@([A-Z][A-Za-z0-9]*))?\\)$")

        fun matches(input: String): Boolean = REGEX.matches(input)
    }
}
