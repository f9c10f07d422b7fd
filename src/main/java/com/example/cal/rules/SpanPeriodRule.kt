package com.example.cal.rules

import com.example.cal.AbstractRule
import com.example.cal.CategoryDateProvider
import com.example.cal.GeoPoint
import com.example.cal.RuleFactory
import com.example.cal.SelectorRef
import com.example.cal.WeekConfig
import com.example.cal.calendars.CalendarWrapper
import com.example.cal.extensions.plusDays
import com.example.cal.rules.utils.occurrenceLabels
import com.example.cal.rules.utils.parseRuleIndices
import com.example.cal.rules.utils.selectByIndices
import kotlinx.datetime.LocalDate

/**
 * `N__INNER__OF__SPAN` — within each span of the [SpanSource] `SPAN`,
 * the occurrences of the inner rule re-anchored to the span's start;
 * the optional index part `N` selects among them. Occurrences before
 * the event's start date are dropped.
 *
 * Format: `[<indices>__]<inner rule>__OF__<SPAN>`.
 */
class SpanPeriodRule(
    ruleText: String?,
    eventStartDate: LocalDate,
    weekConfig: WeekConfig = WeekConfig(),
    private val categoryDateProvider: CategoryDateProvider? = null,
    private val place: GeoPoint? = null,
) : AbstractRule(ruleText!!, eventStartDate, weekConfig) {

    private val innerText: String
    private val indices: List<Int>?
    private val spans: SpanSource

    init {
        val match = REGEX.matchEntire(this.ruleText)
            ?: throw IllegalArgumentException("Invalid SpanPeriodRule format: ${this.ruleText}")
        val whichGroup = match.groupValues[1]
        // An empty index part means no selection, so every inner occurrence is kept.
        indices = if (whichGroup.isEmpty()) null else parseRuleIndices(whichGroup, "SpanPeriodRule")
        innerText = match.groupValues[2]
        // Only the structure is checked here. The real inner rule is built later, once per span.
        require(RuleFactory.isStructurallyValid(innerText)) {
            "Invalid inner rule in SpanPeriodRule: $innerText"
        }
        spans = SpanSource.parse(match.groupValues[3], weekConfig, categoryDateProvider, place)
            ?: throw IllegalArgumentException("Invalid span in SpanPeriodRule: ${match.groupValues[3]}")
    }

    /** The inner rule re-anchored to [spanStart]. */
    private fun innerFrom(spanStart: LocalDate): AbstractRule? =
        RuleFactory.getRuleForString(
            innerText, spanStart, weekConfig, categoryDateProvider, place = place,
        )

    override fun ruleToNL(): String {
        // Removing "every " turns "every Monday" into "Monday". If the inner rule cannot be built,
        // it reads "day".
        val inner = innerFrom(eventStartDate)?.ruleToNL()?.removePrefix("every ") ?: "day"
        // Indices [1, -1] give "the 1st and last ".
        val sel = indices?.let { "the ${occurrenceLabels(it)} " } ?: "every "
        return "$sel${inner} of ${spans.readable}"
    }

    /** Inner rule's selectors plus those of the spans. */
    override fun selectors(): Set<SelectorRef> =
        (innerFrom(eventStartDate)?.selectors() ?: emptySet()) + spans.selectors()

    override fun _occurrencesBetween(
        windowStartDate: LocalDate?,
        windowEndDate: LocalDate?,
    ): List<LocalDate>? {
        // Null bounds give null rather than throwing.
        windowStartDate ?: return null
        windowEndDate ?: return null
        // The set merges dates produced by overlapping spans and keeps the result ascending.
        val dates = sortedSetOf<LocalDate>()
        for (span in spans.overlapping(windowStartDate, windowEndDate)) {
            // The inner rule is rebuilt for each span so it is anchored at that span's start.
            // Spans where it cannot be built are skipped.
            val inner = innerFrom(span.start) ?: continue
            val occurrences = inner._occurrencesBetweenChecked(span.start, span.endInclusive)
                ?: continue
            // Indices pick among a span's occurrences before the window filter. An index counts
            // within the whole span, not only the part inside the window.
            val picked = indices?.let { selectByIndices(occurrences, it) } ?: occurrences
            dates.addAll(picked.filter { it in windowStartDate..windowEndDate && it >= eventStartDate })
        }
        return dates.toList()
    }

    override fun _nextOccurrence(previousDate: LocalDate?): LocalDate? {
        // Spans can be long: search forward chunk after chunk until an
        // occurrence appears, giving up after SEARCH_CHUNKS chunks.
        var windowStart = requireNotNull(previousDate).plusDays(1)
        repeat(SEARCH_CHUNKS) {
            // Each chunk spans 367 days inclusive. The next chunk starts the day after, so no day
            // is skipped or searched twice.
            val windowEnd = windowStart.plusDays(CHUNK_DAYS)
            _occurrencesBetween(windowStart, windowEnd)?.firstOrNull()?.let { return it }
            windowStart = windowEnd.plusDays(1)
        }
        return null
    }

    companion object {
        private const val CHUNK_DAYS = 366
        /**
         * Ten chunks cover 3670 days; past that, no occurrence is reported.
         */
        private const val SEARCH_CHUNKS = 10

        /** The selection part: an index range, optionally in literal
         *  parentheses, or a plain (possibly signed) index. */
        private const val WHICH = """\(?[-+0-9.]+(?:\.\.[-+0-9]+)?\)?|[-+]?\d+"""

        /** The span part: a name with an optional argument, an Event or Tag
         *  reference, a calendar keyword with arguments, or a `SPAN(...)`
         *  expression. */
        private val SPANS = "[A-Z][A-Za-z]*(?:\\([A-Z_]+\\))?|(?:Event|Tag)\\([^()]+\\)|(?:${CalendarWrapper.KEYWORDS})\\([^()]+\\)|SPAN\\(.+\\)"

        /**
         * The lazy inner group splits at the earliest __OF__ after which the rest forms a valid
         * span pattern.
         */
        val REGEX = Regex("^(?:($WHICH)__)?(.+?)__OF__($SPANS)$")

        /**
         * Only the span is checked for meaning here; the inner rule is checked in init.
         */
        fun matches(input: String): Boolean = REGEX.matchEntire(input)
            ?.let { SpanSource.isValid(it.groupValues[3]) } ?: false
    }
}
