package com.example.cal.rules

import com.example.cal.CategoryDateProvider
import com.example.cal.SelectorRef
import com.example.cal.extensions.minusDays
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateRange

/**
 * The spans of an event or a tag, resolved through the category-date provider. Without a
 * provider there are no spans.
 *
 * The lookup starts 366 days before the queried window so that spans starting earlier but still
 * reaching into the window are found; only the spans overlapping the window are kept.
 */
internal class SelectorSpans(
    private val kind: SelectorRef.Kind,
    private val name: String,
    private val owner: String?,
    private val provider: CategoryDateProvider?
) : SpanSource {
    override val readable: String = when (kind) {
        SelectorRef.Kind.EVENT -> if (owner == null) "the $name event" else "$owner's $name event"
        SelectorRef.Kind.TAG -> if (owner == null) "each $name event" else "each of $owner's $name events"
    }

    override fun overlapping(from: LocalDate, to: LocalDate): List<LocalDateRange> {
        // A missing provider yields no spans rather than an error.
        val bound = provider ?: return emptyList()
        val extendedFrom = from.minusDays(SpanSource.LOOKBACK_DAYS)
        val spans = when (kind) {
            SelectorRef.Kind.EVENT ->
                if (owner == null) bound.getSpansForEvent(name, extendedFrom, to)
                else bound.getSpansForEvent(name, owner, extendedFrom, to)

            SelectorRef.Kind.TAG ->
                if (owner == null) bound.getSpansForTag(name, extendedFrom, to)
                else bound.getSpansForTag(name, owner, extendedFrom, to)
        }
        // Keeps only spans touching the window, collapses repeats to one and orders the rest by
        // start date.
        return spans.filter { it.overlaps(from, to) }.distinct().sortedBy { it.start }
    }

    /**
     * The owner is left out, so an owned and an unowned selector with the same kind and name give
     * the same reference.
     */
    override fun selectors(): Set<SelectorRef> = setOf(SelectorRef(kind, name))
}
