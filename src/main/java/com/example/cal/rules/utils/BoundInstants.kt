/*
 * Turns rule outputs into date-times; a missing time means midnight at the start and the following
 * midnight at the end, so the whole end day is included.
 */
package com.example.cal.rules.utils

import com.example.cal.RuleOutput
import com.example.cal.extensions.plusDays
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime

object BoundInstants {
    private val MIDNIGHT = LocalTime(0, 0)

    fun startOf(startsOn: RuleOutput): LocalDateTime = LocalDateTime(startsOn.date, startsOn.time ?: MIDNIGHT)
    fun endOf(endsOn: RuleOutput): LocalDateTime =
        if (endsOn.time != null) LocalDateTime(endsOn.date, endsOn.time) else LocalDateTime(
            endsOn.date.plusDays(1),
            MIDNIGHT
        )

    /**
     * A null side counts as unbounded, so this is false only when both are set and start is not
     * before end.
     */
    fun isOpen(startsOn: RuleOutput?, endsOn: RuleOutput?): Boolean =
        startsOn == null || endsOn == null || startOf(startsOn) < endOf(endsOn)
}
