package com.example.cal.rules

import com.example.cal.AbstractRule
import com.example.cal.CategoryDateProvider
import com.example.cal.GeoPoint
import com.example.cal.RuleFactory
import com.example.cal.SelectorRef
import com.example.cal.WeekConfig
import com.example.cal.extensions.minusDays
import com.example.cal.extensions.plusDays
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateRange

/**
 * Span source built from inline rule text: each span runs from an occurrence
 * of [fromText] to the next occurrence of [toText].
 */
internal class InlineSpans(
    private val fromText: String,
    private val toText: String,
    private val weekConfig: WeekConfig,
    private val provider: CategoryDateProvider?,
    private val place: GeoPoint? = null,
    private val readableSelf: String? = null,
) : SpanSource {
    override val readable: String
        get() = readableSelf ?: "the days from ${describe(fromText)} to ${describe(toText)}"

    private fun build(text: String, start: LocalDate): AbstractRule? =
        RuleFactory.getRuleForString(text, start, weekConfig, provider, place = place)

    /** The inner rule's own readable form, trimmed to read as one phrase. */
    private fun describe(text: String): String = build(text, LocalDate(2000, 1, 1))
        ?.ruleToNL()
        ?.removePrefix("every ")
        ?.removePrefix("on ")
        ?: text

    override fun overlapping(from: LocalDate, to: LocalDate): List<LocalDateRange> {
        // Start a year early so spans that began before `from` are still found.
        val reach = from.minusDays(SpanSource.LOOKBACK_DAYS)
        return build(fromText, reach)
            ?._occurrencesBetweenChecked(reach, to)
            .orEmpty()
            .mapNotNull(::spanFrom)
            .filter { it.overlaps(from, to) }
    }

    private fun spanFrom(start: LocalDate): LocalDateRange? {
        val end = build(toText, start)
            ?._occurrencesBetweenChecked(start, start.plusDays(366))
            ?.firstOrNull()
            ?: return null
        return start..end
    }

    override fun selectors(): Set<SelectorRef> {
        // Selectors from both ends are merged.
        val from = build(fromText, LocalDate(2000, 1, 1))?.selectors().orEmpty()
        val to = build(toText, LocalDate(2000, 1, 1))?.selectors().orEmpty()
        return from + to
    }
}
