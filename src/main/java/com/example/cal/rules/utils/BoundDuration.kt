/*
 * Computes the local date-time that ends a span of amount units after start. Day, Week, Month and
 * Year shift only the date and keep start's time of day, while Hour and Minute add elapsed time
 * through an instant in timeZone.
 */
package com.example.cal.rules.utils

import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.plus
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime

data class BoundDuration(
    val amount: Int,
    val unit: DurationUnit,
) {
    fun endAfter(start: LocalDateTime, timeZone: TimeZone): LocalDateTime {
        return when (unit) {
            DurationUnit.Day -> LocalDateTime(
                start.date.plus(DatePeriod(days = amount)),
                start.time
            )

            DurationUnit.Week -> LocalDateTime(
                start.date.plus(DatePeriod(days = 7 * amount)),
                start.time
            )

            // Month addition clamps to the month's last day, so January 31 plus one month lands at
            // the end of February.
            DurationUnit.Month -> LocalDateTime(
                start.date.plus(DatePeriod(months = amount)),
                start.time
            )

            DurationUnit.Year -> LocalDateTime(
                start.date.plus(DatePeriod(years = amount)),
                start.time
            )

            // Going through an instant means a daylight-saving offset change can move the
            // resulting clock time.
            DurationUnit.Hour -> (start.toInstant(timeZone) + (amount.hours))
                .toLocalDateTime(timeZone)

            DurationUnit.Minute -> (start.toInstant(timeZone) + (amount.minutes))
                .toLocalDateTime(timeZone)
        }
    }
}
