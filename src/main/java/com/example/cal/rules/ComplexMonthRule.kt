/*
 * Expands a rule of the form count, inner rule, month list and optional year interval into
 * concrete dates. The constructor parses the text with REGEX into four groups and derives the
 * count, the inner rule, the sorted month list and the year step from them. Both search methods
 * walk qualifying years and then each listed month. For each month they ask the inner rule for its
 * dates in that month and pick the wanted ones with resolveHits.
 */
package com.example.cal.rules

import com.example.cal.AbstractRule
import com.example.cal.CategoryDateProvider
import com.example.cal.RuleDiagnostics
import com.example.cal.RuleFactory
import com.example.cal.SelectorRef
import com.example.cal.WeekConfig
import com.example.cal.enums.MonthCode
import com.example.cal.extensions.atEndOfMonth
import com.example.cal.extensions.atStartOfMonth
import com.example.cal.rules.utils.fullName
import com.example.cal.rules.utils.getMatchingGroups
import com.example.cal.rules.utils.occurrenceLabel
import com.example.cal.rules.utils.yearFreq

import kotlinx.datetime.LocalDate

/**
 * Selects the Nth occurrence, or all occurrences, of an inner rule within specific months
 * of a year, optionally only every N years.
 *
 * Syntax:
 * `<N|ALL>__<INNER_RULE>__OF__<MONTH|(MONTH.MONTH...)>[YEAR_INTERVAL]`
 *
 * A negative N counts from the end of the month. The inner rule is evaluated separately
 * within each selected month, so only occurrences contained in that month are considered.
 */
class ComplexMonthRule(
    ruleText: String?,
    eventStartDate: LocalDate,
    weekConfig: WeekConfig = WeekConfig(),
    private val categoryDateProvider: CategoryDateProvider? = null,
) : AbstractRule(ruleText!!, eventStartDate, weekConfig) {

    /**
     * Drops a leading "every " from the inner rule's phrase so it reads naturally after "every" or
     * "the Nth". A year interval of 1 adds no suffix.
     */
    override fun ruleToNL(): String {
        val monthStr = joinToMonthPhrase(months)
        val innerNl = innerRule?.ruleToNL()?.removePrefix("every ") ?: "occurrence"
        val yearSuffix = if (freq == 1) "" else " ${yearFreq(freq)}"
        return if (isAll) "every $innerNl in $monthStr$yearSuffix"
        else "the ${occurrenceLabel(occurrence)} $innerNl of $monthStr$yearSuffix"
    }

    override fun selectors(): Set<SelectorRef> = innerRule?.selectors() ?: emptySet()

    /**
     * Returns the first picked date after previousDate and not before eventStartDate. The search
     * is capped at 1000 year steps and returns null if nothing is found within them.
     */
    override fun _nextOccurrence(previousDate: LocalDate?): LocalDate? {
        requireNotNull(previousDate)
        if (innerRule == null) return null
        var year = firstQualifyingYearFrom(previousDate.year)
        for (i in 0 until 1000) {
            for (mc in months) {
                val monthStart = LocalDate(year, mc.monthNumber, 1)
                val monthEnd = monthStart.atEndOfMonth()
                // Months that end on or before previousDate cannot hold a later date, so the inner
                // rule is not queried for them.
                if (monthEnd <= previousDate) continue
                // A null from the inner rule ends the whole search, whereas _occurrencesBetween
                // only skips that month.
                val candidates = innerRule._occurrencesBetweenChecked(monthStart, monthEnd) ?: return null
                for (d in resolveHits(candidates)) {
                    if (d > previousDate && d >= eventStartDate) return d
                }
            }
            year += freq
        }
        return null
    }

    override fun _occurrencesBetween(windowStartDate: LocalDate?, windowEndDate: LocalDate?): List<LocalDate> {
        requireNotNull(windowStartDate)
        requireNotNull(windowEndDate)
        if (innerRule == null) return emptyList()
        val out = mutableListOf<LocalDate>()
        // Starting from the later of the window's year and the event's year means no year before
        // the event is scanned.
        var year = firstQualifyingYearFrom(maxOf(windowStartDate.year, eventStartDate.year))
        while (year <= windowEndDate.year) {
            for (mc in months) {
                val monthStart = LocalDate(year, mc.monthNumber, 1)
                val monthEnd = monthStart.atEndOfMonth()
                val candidates = innerRule._occurrencesBetweenChecked(monthStart, monthEnd) ?: continue
                RuleDiagnostics.debug { "ComplexMonthRule year=$year month=${mc.name} candidates=$candidates" }
                for (d in resolveHits(candidates)) {
                    if (d in windowStartDate..windowEndDate && d >= eventStartDate) out.add(d)
                }
            }
            year += freq
        }
        return out
    }

    /**
     * With 4 candidates, occurrence 2 picks index 1 and occurrence -1 picks index 3. Occurrence 5
     * or -5 falls out of range, so getOrNull gives null and the month yields nothing.
     */
    private fun resolveHits(candidates: List<LocalDate>): List<LocalDate> =
        if (isAll) candidates
        else listOfNotNull(candidates.getOrNull(if (occurrence > 0) occurrence - 1 else candidates.size + occurrence))

    /**
     * Properties are initialised in declaration order, so groups must come before every field and
     * init block that reads it.
     */
    private val groups: List<String> = getMatchingGroups(this.ruleText, REGEX).also { g ->
        require(g.size == 4) { "Invalid ComplexMonthRule format: ${this.ruleText}" }
    }

    private val isAll: Boolean = groups[0] == "ALL"
    private val occurrence: Int = if (isAll) 0 else groups[0].toInt()

    init {
        // The check runs after occurrence is set. A text such as "0__X__OF__Jan" matches REGEX but
        // is rejected here.
        require(isAll || occurrence != 0) { "Occurrence is 1-based; 0 is not a valid position: ${this.ruleText}" }
    }

    /**
     * The inner rule is anchored at the first day of the event's month. The checks against
     * eventStartDate in the search methods then drop any dates before the event itself.
     */
    private val innerRule: AbstractRule? = RuleFactory.getRuleForString(
        groups[1], eventStartDate.atStartOfMonth(), weekConfig, categoryDateProvider
    )
    /**
     * Sorting keeps the months in calendar order within each year, so _nextOccurrence finds the
     * earliest date first.
     */
    private val months: List<MonthCode> = parseMonths(groups[2])
    private val freq: Int = if (groups[3].isEmpty()) 1 else groups[3].toInt()

    private fun firstQualifyingYearFrom(year: Int): Int {
        // The double modulo keeps the remainder non-negative. With an event year of 2020 and freq
        // 3, 2024 gives 1, so the result is 2026. 2019 gives 2, so the result is 2020.
        val rem = ((year - eventStartDate.year) % freq + freq) % freq
        return if (rem == 0) year else year + (freq - rem)
    }

    private fun parseMonths(monthPart: String): List<MonthCode> {
        val names = if (monthPart.startsWith("(")) monthPart.removeSurrounding("(", ")").split(".")
        else listOf(monthPart)
        return names.map { MonthCode.valueOf(it) }.sortedBy { it.monthNumber }
    }

    /**
     * For [Jan, Mar, Jun] this yields the three full names, with commas and a final ", and ".
     */
    private fun joinToMonthPhrase(months: List<MonthCode>): String = when (months.size) {
        1 -> months.first().fullName()
        2 -> "${months[0].fullName()} and ${months[1].fullName()}"
        else -> months.dropLast(1).joinToString(", ") { it.fullName() } + ", and ${months.last().fullName()}"
    }

    companion object {
        private const val MONTH = "(?:Jan|Feb|Mar|Apr|May|Jun|Jul|Aug|Sep|Oct|Nov|Dec)"

        /**
         * The groups are the count or ALL, an inner rule without underscores, a single month or a
         * dot-separated list in parentheses, and optional interval digits.
         */
        val REGEX = Regex(
            "^([-+]?\\d+|ALL)__([^_]+)__OF__($MONTH|\\($MONTH(?:\\.$MONTH)+\\))(\\d*)$"
        )

        fun matches(input: String): Boolean = REGEX.matches(input)
    }
}
