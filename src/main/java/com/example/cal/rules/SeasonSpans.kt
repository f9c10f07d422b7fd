package com.example.cal.rules

import com.example.cal.rules.utils.easter.EasterReckoning
import com.example.cal.rules.utils.season.Season
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateRange

/**
 * The spans of one named season in every year a window touches.
 *
 * @param season The season whose span is taken in each year.
 * @param reckoning The Easter reckoning the season is computed on; any but the western one
 *   prefixes the readable name.
 */
internal class SeasonSpans(
    private val season: Season,
    private val reckoning: EasterReckoning
) : SpanSource {
    override val readable: String =
        if (reckoning == EasterReckoning.WESTERN) season.readable
        else reckoning.readablePrefix + season.readable

    /**
     * Only years from from.year through to.year are asked for a span, one per year, and spans that
     * miss the window are dropped.
     */
    override fun overlapping(from: LocalDate, to: LocalDate): List<LocalDateRange> =
        (from.year..to.year)
            .map { season.spanIn(it, reckoning) }
            .filter { it.overlaps(from, to) }
}
