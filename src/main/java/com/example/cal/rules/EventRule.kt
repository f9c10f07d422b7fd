/*
 * Dates of a named event, fetched from the provider for a given window; when an owner is set, the
 * owner-scoped provider lookup is used instead.
 */
package com.example.cal.rules

import com.example.cal.CategoryDateProvider
import com.example.cal.SelectorRef
import kotlinx.datetime.LocalDate

/**
 * `Event(NAME)` or `Event(NAME@OWNER)` — the dates of a named event, taken
 * from [provider], optionally limited to the given [owner].
 */
class EventRule(
    ruleText: String,
    eventStartDate: LocalDate,
    private val provider: CategoryDateProvider,
    private val event: String,
    private val owner: String? = null,
) : NamespacedSelectorRule(ruleText, eventStartDate) {

    override fun resolveDates(windowStart: LocalDate, windowEnd: LocalDate): List<LocalDate> =
        if (owner == null) {
            provider.getDatesForEvent(event, windowStart, windowEnd)
        } else {
            provider.getDatesForEvent(event, owner, windowStart, windowEnd)
        }

    /**
     * The readable form names the owner only when one was given.
     */
    override fun ruleToNL(): String = if (owner == null) "the $event event" else "$owner's $event event"

    /**
     * The selector carries only the event name and kind, never the owner.
     */
    override fun selectors(): Set<SelectorRef> =
        setOf(SelectorRef(SelectorRef.Kind.EVENT, event))

    companion object {
        // Matches `Event(NAME)` and `Event(NAME@OWNER)`.
        val REGEX = Regex("^Event\\(([A-Z][A-Za-z0-9]*)(?:@([A-Z][A-Za-z0-9]*))?\\)$")

        // Names must start with an uppercase letter followed by letters or digits, and the
        // optional `@OWNER` uses the same form.
        fun matches(input: String): Boolean = input.matches(REGEX)
    }
}
