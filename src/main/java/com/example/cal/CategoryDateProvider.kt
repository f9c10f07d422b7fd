package com.example.cal

import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateRange

/**
 * Only the owner-less queries are abstract. The owner overloads default to empty, so implementers
 * may skip them.
 */
interface CategoryDateProvider {

    /**
     * Get the dates for a given category.
     * @param category The category to query.
     * @return A list of dates.
     */
    fun getDatesForCategory(category: String): List<LocalDate>

    /**
     * Get the dates for a given member of a category.
     * @param category The category to query.
     * @param member   The member of the category to query.
     * @return A list of dates.
     */
    fun getDatesForMember(category: String, member: String): List<LocalDate>

    fun getDatesForTag(tag: String, windowStart: LocalDate, windowEnd: LocalDate): List<LocalDate>

    fun getDatesForEvent(event: String, windowStart: LocalDate, windowEnd: LocalDate): List<LocalDate>

    /**
     * Get the dates for a given feed.
     * @param feed   The feed to query.
     * @return A list of dates.
     */
    fun getDatesForFeed(feed: String): List<LocalDate>

    /**
     * Get dates for a tag of an owner's calendar. Default empty.
     */
    fun getDatesForTag(tag: String, owner: String, windowStart: LocalDate, windowEnd: LocalDate): List<LocalDate> {
        return emptyList()
    }

    /** Dates for a named event of an owner's calendar. Default empty. */
    fun getDatesForEvent(event: String, owner: String, windowStart: LocalDate, windowEnd: LocalDate): List<LocalDate> {
        return emptyList()
    }

    /** Dates on which the owner is busy. Default empty. */
    fun getDatesForBusy(owner: String, windowStart: LocalDate, windowEnd: LocalDate): List<LocalDate> {
        return emptyList()
    }

    /**
     * The default gives each date its own one-day range it..it. Consecutive dates are not merged:
     * the 3rd and 4th give two ranges.
     */
    fun getSpansForEvent(event: String, windowStart: LocalDate, windowEnd: LocalDate): List<LocalDateRange> {
        val dates = getDatesForEvent(event, windowStart, windowEnd)
        return dates.map { it..it }
    }

    fun getSpansForTag(tag: String, windowStart: LocalDate, windowEnd: LocalDate): List<LocalDateRange> {
        val dates = this.getDatesForTag(tag, windowStart, windowEnd)
        return dates.map { it..it }
    }

    /** Spans of an owner's event over the window. */
    fun getSpansForEvent(event: String, owner: String, windowStart: LocalDate, windowEnd: LocalDate): List<LocalDateRange> {
        val dates = this.getDatesForEvent(event, owner, windowStart, windowEnd)
        return dates.map { it..it }
    }

    /** Spans of an owner's tag over the window. */
    fun getSpansForTag(tag: String, owner: String, windowStart: LocalDate, windowEnd: LocalDate): List<LocalDateRange> {
        val dates = this.getDatesForTag(tag, owner, windowStart, windowEnd)
        return dates.map { it..it }
    }
}
