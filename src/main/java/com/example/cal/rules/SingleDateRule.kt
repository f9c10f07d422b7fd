/*
 * Parses its rule text once as an ISO date, then checks each query against that one date: equal to
 * a day, inside a window, or after a previous date.
 */
package com.example.cal.rules

import com.example.cal.AbstractRule
import com.example.cal.enums.MonthCode
import com.example.cal.rules.utils.fullName
import com.example.cal.rules.utils.ordinal

import kotlinx.datetime.LocalDate

// A rule that occurs on exactly one date, given as its ISO rule text (yyyy-MM-dd).
class SingleDateRule(
  ruleText: String?,
  eventStartDate: LocalDate,
) : AbstractRule(ruleText!!, eventStartDate) {

  /**
   * Because the text is parsed here, text that is not a valid yyyy-MM-dd date fails when the rule
   * is built.
   */
  private val singleDate: LocalDate = LocalDate.parse(this.ruleText)

  override fun ruleToNL(): String {
    val monthName = MonthCode.values().firstOrNull { it.monthNumber == singleDate.monthNumber }!!.fullName()
    return "on ${ordinal(singleDate.dayOfMonth)} $monthName ${singleDate.year}"
  }

  override fun occursOn(date: LocalDate?): Boolean = date == singleDate

  /**
   * A null previousDate yields the date; with 2024-05-01, a previousDate of 2024-05-01 or later
   * yields null.
   */
  override fun _nextOccurrence(previousDate: LocalDate?): LocalDate? =
    if (previousDate != null && previousDate >= singleDate) null
    else singleDate

  override fun _occurrencesBetween(
    windowStartDate: LocalDate?,
    windowEndDate: LocalDate?,
  ): List<LocalDate>? {
    if (windowStartDate == null || windowEndDate == null) return null
    return if (singleDate in windowStartDate..windowEndDate) listOf(singleDate) else null
  }

  companion object {
    val REGEX = Regex("""^(\d{4}-\d{2}-\d{2})$""")

    fun matches(input: String) = REGEX.matches(input)
  }
}
