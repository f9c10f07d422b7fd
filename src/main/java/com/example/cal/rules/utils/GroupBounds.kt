package com.example.cal.rules.utils

import com.example.cal.RuleOutput
import com.example.cal.rules.GroupedRule
import com.example.cal.rules.SingleDateRule

/** Reads and writes the outer bounding braces on groups. */
object GroupBounds {

    /** True when [clause] is a start/end bound rather than cyclic logic. */
    fun isBound(clause: String): Boolean =
        StartsOn.matches(clause) || EndsOn.matches(clause) || EndsAfter.matches(clause)

    /**
     * True when [clause] is a bound this class manages. An `ENDS_AFTER` with
     * a duration is left alone.
     */
    private fun isManaged(clause: String): Boolean =
        isBound(clause) && EndsAfter.parseDuration(clause) == null

    fun of(pattern: String): Bounds {
        // Bounds live on top-level groups only.
        val groups = splitTopLevel(pattern)
            .filter { GroupedRule.matches(it) }
            .map(::groupClauses)

        // The loosest limits across all groups.
        val start = groups
            .mapNotNull { clauses -> clauses.firstNotNullOfOrNull(StartsOn::parseAt) }
            .minByOrNull(BoundInstants::startOf)
        val end = groups
            .mapNotNull { clauses -> clauses.firstNotNullOfOrNull(EndsOn::parseAt) }
            .maxByOrNull(BoundInstants::endOf)

        // Dates and times come from the same clause, so the start time belongs to the earliest
        // start. The count is the largest across groups.
        return Bounds(
            start?.date, end?.date, groups.mapNotNull { clauses -> clauses.firstNotNullOfOrNull(EndsAfter::parse) }.maxOrNull(),
            start?.time, end?.time,
        )
    }

    /** Reconciles the bound clauses in [pattern] with [bounds]. */
    fun bounded(pattern: String, bounds: Bounds): String {
        // Empty bounds strip the managed bounds.
        if (bounds.isEmpty) return unbounded(pattern)

        val clauses = splitTopLevel(unboundedKeepingBraces(pattern))
        // When only exclusions, limits or one-off dates remain, managed bounds are stripped and
        // none are added.
        if (clauses.none(::wantsBounds)) return clauses.joinToString(", ") // nothing bindable

        // A flat pattern without one-off dates gets braced as a whole.
        if (clauses.none { GroupedRule.matches(it) } &&
            clauses.none { clause -> isOneOffDate(clause) }
        ) {
            // The whole flat pattern becomes one braced group carrying the bounds.
            return withBounds(clauses, bounds)
        }

        // Otherwise each group and each bindable clause gets its own bounds;
        // exclusions, limits and one-off dates stay as they are.
        return clauses.joinToString(", ") { clause ->
            when {
                GroupedRule.matches(clause) -> withBounds(groupClauses(clause), bounds)
                wantsBounds(clause) -> withBounds(listOf(clause), bounds)
                else -> clause
            }
        }
    }

    /** Strips the auto-managed bounds; manually written bounds stay. */
    fun unbounded(pattern: String): String {
        // of reads bounds only from groups, so a pattern without any is returned trimmed but
        // otherwise unchanged.
        if (of(pattern).isEmpty) return pattern.trim()
        val clauses = splitTopLevel(unboundedKeepingBraces(pattern))
        // Zero or several groups keep their braces; only a lone group may be dissolved.
        val group = clauses.singleOrNull { GroupedRule.matches(it) }
            ?: return clauses.joinToString(", ")
        // A group that still holds bounds keeps its braces.
        if (groupClauses(group).any { clause -> isBound(clause) }) {
            return clauses.joinToString(", ")
        }
        // The braces are dissolved only when the group is the first clause or
        // holds no exclusions or limits.
        val dissolvable = clauses.first() == group ||
            groupClauses(group).none { clause -> clause.startsWith("!") || isLimit(clause) }
        if (!dissolvable) return clauses.joinToString(", ")
        return clauses
            .flatMap { clause -> if (clause == group) groupClauses(group) else listOf(clause) }
            .joinToString(", ")
    }

    /**
     * Groups always take bounds; a plain clause only when it is not an exclusion, limit or one-off
     * date.
     */
    private fun wantsBounds(clause: String): Boolean =
        GroupedRule.matches(clause) ||
            (!clause.startsWith("!") && !isLimit(clause) && !isOneOffDate(clause))

    /** One-off dates never get bounds of their own. */
    private fun isOneOffDate(clause: String): Boolean = SingleDateRule.matches(clause)

    /** Strips the auto-managed bounds inside any braces, keeping the braces. */
    private fun unboundedKeepingBraces(pattern: String): String =
        splitTopLevel(pattern).joinToString(", ") { clause ->
            if (!GroupedRule.matches(clause)) clause
            else "{${groupClauses(clause).filterNot(::isManaged).joinToString(", ")}}"
        }

    /**
     * Managed bounds already present are dropped first, so new ones replace them rather than
     * duplicate. Order is start, end, then count.
     */
    private fun withBounds(clauses: List<String>, bounds: Bounds): String {
        val boundClauses = listOfNotNull(
            bounds.start?.let { StartsOn.clause(RuleOutput(it, bounds.startTime)) },
            bounds.end?.let { EndsOn.clause(RuleOutput(it, bounds.endTime)) },
            bounds.count?.let(EndsAfter::clause),
        )
        return "{${(clauses.filterNot(::isManaged) + boundClauses).joinToString(", ")}}"
    }

    private fun groupClauses(group: String): List<String> =
        splitTopLevel(group.removePrefix("{").removeSuffix("}"))

    /**
     * Matches both LIMIT( and its excluded form !LIMIT(.
     */
    private fun isLimit(clause: String): Boolean =
        clause.removePrefix("!").startsWith("LIMIT(")
}
