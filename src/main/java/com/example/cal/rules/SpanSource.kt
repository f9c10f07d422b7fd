package com.example.cal.rules

import com.example.cal.CategoryDateProvider
import com.example.cal.GeoPoint
import com.example.cal.RuleFactory
import com.example.cal.SelectorRef
import com.example.cal.WeekConfig
import com.example.cal.calendars.CalendarWrapper
import com.example.cal.rules.utils.splitTopLevel
import com.example.cal.rules.utils.easter.EasterReckoning
import com.example.cal.rules.utils.season.NamedSpan
import com.example.cal.rules.utils.season.Season
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateRange

/**
 * A span spec that resolves to inclusive date ranges, read via [overlapping]. Forms:
 *
 *  - a **selector** — an event or tag reference, via [SelectorSpans];
 *  - a **season** — bare or with an Easter reckoning (`SPRING`, `LENT(ORTHODOX)`), via [SeasonSpans];
 *  - a **named span** — a token expanded to its two end rules, via [NamedSpan];
 *  - a **whole calendar month** — a calendar keyword around a month name, from its 1st to its last day;
 *  - an **inline span** — `SPAN(…)` over two day rules.
 */
sealed interface SpanSource {

    /** A human-readable form of what this spec denotes. */
    val readable: String

    /** The inclusive ranges this spec denotes for the window `[from, to]`. */
    fun overlapping(from: LocalDate, to: LocalDate): List<LocalDateRange>

    /** Selector refs (events/tags) this spec resolves through, if any. */
    fun selectors(): Set<SelectorRef> = emptySet()

    companion object {
        /** Look-back, in days. */
        const val LOOKBACK_DAYS = 366

        // One token of letters with an optional parenthesised uppercase qualifier. Both the season
        // and named-span forms use it.
        private val SEASON = Regex("""^([A-Za-z]+)(?:\(([A-Z]+)\))?$""")

        /** `SPAN(a, b)` — the two ends are split at top level. */
        private val INLINE = Regex("""^SPAN\((.+)\)$""")

        /** A calendar keyword around a month name, optionally followed by comma-separated
         *  variant tokens. */
        private val CALENDAR_MONTH = Regex(
            """^(${CalendarWrapper.KEYWORDS})\(([A-Z][A-Za-z]*)((?:\s*,\s*[A-Z_]+)*)\)$""",
        )

        /**
         * Parses a span spec. Tries selector, season, named-span, calendar-month, and inline-span forms;
         * returns `null` when the spec is none of those.
         */
        fun parse(
            text: String,
            weekConfig: WeekConfig,
            provider: CategoryDateProvider?,
            place: GeoPoint? = null,
        ): SpanSource? = selector(text, provider)
            ?: season(text)
            ?: named(text, weekConfig, provider, place)
            ?: calendarMonth(text, weekConfig, provider, place)
            ?: inlineSpan(text, weekConfig, provider, place)

        // Checks form only. It uses a default week config and no provider, so selector specs pass
        // without resolving anything.
        fun isValid(text: String): Boolean =
            parse(text, WeekConfig(), provider = null) != null

        /**
         * A season, either bare or as `SEASON(RECKONING)` with an Easter reckoning; bare means
         * the Western reckoning.
         */
        private fun season(text: String): SpanSource? {
            val match = SEASON.matchEntire(text) ?: return null
            val season = Season.fromToken(match.groupValues[1]) ?: return null
            val reckoningText = match.groupValues[2]
            // The trailing `?: return null` applies to the whole if, so an unknown reckoning name
            // rejects the spec.
            val reckoning = if (reckoningText.isEmpty()) {
                EasterReckoning.WESTERN
            } else {
                reckoningNamed(reckoningText)
            } ?: return null
            // A season that doesn't take this reckoning returns null, and parse then goes on to
            // try the later forms.
            if (!season.takes(reckoning)) return null
            return SeasonSpans(season, reckoning)
        }

        private fun named(
            text: String,
            weekConfig: WeekConfig,
            provider: CategoryDateProvider?,
            place: GeoPoint?,
        ): SpanSource? {
            // Same pattern as seasons. Parse tries season first, so a token both forms accept is
            // read as a season.
            val match = SEASON.matchEntire(text) ?: return null
            val span = NamedSpan.fromToken(match.groupValues[1]) ?: return null
            // Forms are keyed by the qualifier, with null for the bare token. A qualifier missing
            // from the map rejects the spec.
            val ends = span.forms[match.groupValues[2].ifEmpty { null }] ?: return null
            return InlineSpans(ends.first, ends.second, weekConfig, provider, place,
                readableSelf = span.readable)
        }

        private fun calendarMonth(
            text: String,
            weekConfig: WeekConfig,
            provider: CategoryDateProvider?,
            place: GeoPoint?,
        ): SpanSource? {
            val match = CALENDAR_MONTH.matchEntire(text) ?: return null
            // The variant group keeps its leading comma and spaces, so it is appended verbatim
            // after the day number.
            val (calendar, month, variant) = match.destructured
            // The month runs from its 1st day to its last day, with the same variant tokens.
            val first = "$calendar(1$month$variant)"
            val last = "$calendar(-1$month$variant)"
            // Returns null for a month the calendar rule rejects, letting the inline-span form be
            // tried.
            if (!CalendarRule.isStructurallyValid(first) || !CalendarRule.isStructurallyValid(last)) return null
            return InlineSpans(first, last, weekConfig, provider, place,
                readableSelf = "$month ($calendar)")
        }

        // Exact, case-sensitive match on the enum name.
        private fun reckoningNamed(name: String): EasterReckoning? = EasterReckoning.entries.firstOrNull { it.name == name }

        private fun selector(text: String, provider: CategoryDateProvider?): SpanSource? {
            // Event references are tried before tags; the first match wins.
            EventRule.REGEX.matchEntire(text)?.let { match ->
                return SelectorSpans(SelectorRef.Kind.EVENT, match.groupValues[1], match.ownerOrNull(), provider)
            }
            TagRule.REGEX.matchEntire(text)?.let { match ->
                return SelectorSpans(SelectorRef.Kind.TAG, match.groupValues[1], match.ownerOrNull(), provider)
            }
            return null
        }

        // Group 2 is the optional owner; an empty capture means none.
        private fun MatchResult.ownerOrNull(): String? = groupValues[2].ifEmpty { null }

        private fun inlineSpan(
            text: String,
            weekConfig: WeekConfig,
            provider: CategoryDateProvider?,
            place: GeoPoint?,
        ): SpanSource? {
            val inside = INLINE.matchEntire(text)?.groupValues?.get(1) ?: return null
            val ends = splitTopLevel(inside).map { it.trim() }
            // Exactly two ends are required, and each must be a day rule.
            if (ends.size != 2 || ends.any { !it.isADayRule() }) return null
            return InlineSpans(ends[0], ends[1], weekConfig, provider, place)
        }

        /** A non-empty, non-negated rule string that denotes days, not clock times. */
        private fun String.isADayRule(): Boolean {
            if (isEmpty()) return false
            if (startsWith("!")) return false
            // Clock-time rules can't bound a date range.
            if (RuleFactory.namesTimes(this)) return false
            return RuleFactory.isStructurallyValid(this)
        }
    }
}

/** True when `[start, end]` intersects `[from, to]`. */
internal fun LocalDateRange.overlaps(from: LocalDate, to: LocalDate): Boolean =
    endInclusive >= from && start <= to
