package com.example.cal.time

import kotlinx.datetime.LocalTime

/** A recurring time of day, written as text such as `Hourly` or `Minutely15(08:00..18:00)`. */
sealed interface TimeExpression {

    /** Steps by [every] units through the whole day, with no window. */
    data class Chain(val unit: IntervalUnit, val every: Int)
        : TimeExpression {

        init {
            require(every >= 1) { "A chain steps by at least 1, not $every" }
            // Secondly chains must step by 60 or more, so Secondly30 is rejected.
            require(stepSeconds >= IntervalUnit.Minute.seconds) {
                "$this steps by under a minute; at most $MAX_TICKS_PER_DAY a day is allowed"
            }
        }

        /** How far apart consecutive ticks sit, in seconds. */
        val stepSeconds: Long get() = every.toLong() * unit.seconds

        override fun toString(): String =
            unit.keyword + (if (every == 1) "" else "$every")
    }

    /**
     * Ticks every [every] units from [start] up to [end].
     *
     * The start is always a tick, and so is the end when it falls on the step:
     * `Hourly(08:00..18:00)` is eleven runs, 08:00 through 18:00.
     */
    data class Interval(
        val unit: IntervalUnit,
        val every: Int,
        val start: LocalTime,
        val end: LocalTime,
    ) : TimeExpression {

        init {
            require(every >= 1) { "An interval steps by at least 1, not $every" }
            require(end > start) { "The window must end after it starts: $start to $end" }
            // For example, Hourly(08:00..18:00) is 36000 / 3600 + 1 = 11 runs, and
            // Minutely(00:00..23:59) reaches exactly 1440.
            require(count <= MAX_TICKS_PER_DAY) {
                "$this is $count times a day; at most $MAX_TICKS_PER_DAY (once a minute) is allowed"
            }
        }

        /** The ticks inside the window, first one first. */
        fun times(): List<LocalTime> {
            val step = every * unit.seconds
            val first = start.toSecondOfDay()
            return (0 until count).map { LocalTime.fromSecondOfDay(first + it * step) }
        }

        /** How many runs a day this interval produces. */
        val count: Int get() =
            (end.toSecondOfDay() - start.toSecondOfDay()) / (every * unit.seconds) + 1

        override fun toString(): String {
            val step = if (every == 1) "" else "$every"
            return "${unit.keyword}$step(${clock(start)}..${clock(end)})"
        }
    }

    companion object {
        /** At most once a minute, so this many ticks a day. */
        const val MAX_TICKS_PER_DAY = 24 * 60

        // <step> is omitted to mean 1.
        val REGEX =
            Regex("""^(Hourly|Minutely|Secondly)(\d*)(?:\((\d{2}:\d{2})\.\.(\d{2}:\d{2})\))?$""")

        /** Throws if [text] is not a time expression. */
        fun parse(text: String): TimeExpression {
            val (unitWord, stepText, start, end) =
                REGEX.matchEntire(text.trim())?.destructured
                    ?: throw IllegalArgumentException("Not a time expression: '$text'")

            // The regex only admits the three keywords, so exactly one entry matches.
            val unit = IntervalUnit.entries.single { it.keyword == unitWord }
            // The regex allows only digits here, so toIntOrNull fails only when the step exceeds
            // Int. A step of 0 passes here and is rejected by the constructors.
            val every = if (stepText.isEmpty()) 1
                else stepText.toIntOrNull()
                    ?: throw IllegalArgumentException("Step too large in '$text'")

            // The regex captures both window edges or neither, so end is empty exactly when start
            // is.
            return if (start.isEmpty()) Chain(unit, every)
                else Interval(unit, every, parseClock(start, text), parseClock(end, text))
        }

        fun parseOrNull(text: String): TimeExpression? =
            runCatching { parse(text) }.getOrNull()

        /**
         * Folds a set of times back into the interval that produces them: the
         * inverse of [Interval.times].
         *
         * The ticks must be evenly spaced and the first and last must sit on a whole
         * minute. The result must come back to exactly [ticks], or null is returned.
         */
        fun fromTicks(ticks: List<LocalTime>): Interval? {
            // Removing duplicates keeps the step above zero.
            val sorted = ticks.distinct().sorted()
            if (sorted.size < 2) return null

            val seconds = sorted.map { it.toSecondOfDay() }
            val step = seconds[1] - seconds[0]
            if (seconds.zipWithNext().any { (a, b) -> b - a != step }) return null

            // The written form keeps only hours and minutes, so window edges with
            // seconds on them cannot be expressed.
            val folded = if (sorted.first().second != 0 || sorted.last().second != 0) null else {
                // The largest unit the step fills: otherwise 2 hourly would be written
                // in seconds, and in the ticks it produces it is the same thing.
                val unit = IntervalUnit.entries.first { step % it.seconds == 0 }
                // The constructor can still reject the result, for example a 30 second step from
                // 00:00 to 23:59 gives 2879 ticks, which is more than one a minute.
                runCatching {
                    Interval(unit, step / unit.seconds, sorted.first(), sorted.last())
                }.getOrNull()
            }
            // The interval is kept only if its ticks rebuild the input exactly.
            return folded?.takeIf { it.times() == sorted }
        }

        fun matches(text: String) = parseOrNull(text) != null

        /**
         * The regex accepts any two digits, so hours like 25 fail here.
         */
        private fun parseClock(text: String, whole: String): LocalTime =
            runCatching { LocalTime.parse(text) }
                .getOrElse { throw IllegalArgumentException("'$text' is not a time in '$whole'") }

        // HH:mm, as used in the written form of an interval.
        private fun clock(time: LocalTime): String =
            "${time.hour.toString().padStart(2, '0')}:${time.minute.toString().padStart(2, '0')}"
    }
}
