package com.example.cal.extensions

import kotlinx.datetime.DatePeriod
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalDate
import kotlinx.datetime.daysUntil
import kotlinx.datetime.minus
import kotlinx.datetime.plus

// Day arithmetic taking a plain day count instead of a DatePeriod or DateTimeUnit
fun LocalDate.plus(days: Int) = this.plus(days, DateTimeUnit.DAY)

fun LocalDate.minus(days: Int): LocalDate = this.minus(DatePeriod(days = days))

fun LocalDate.plus(days: Long) = this.plus(days.toInt(), DateTimeUnit.DAY)

fun LocalDate.minus(days: Long): LocalDate = this.minus(DatePeriod(days = days.toInt()))

operator fun LocalDate.minus(date: LocalDate): Long = this.toEpochDays() - date.toEpochDays()

fun LocalDate.plus(period: DatePeriod): LocalDate {
	// Years, then months, then days, each step clamping to a valid date: 2024-01-31 plus 1 month 1
	// day gives 2024-02-29, then 2024-03-01.
	return this.plus(period.years, DateTimeUnit.YEAR)
		.plus(period.months, DateTimeUnit.MONTH)
		.plus(period.days, DateTimeUnit.DAY)
}

/**
 * Extension property returning day of week as ISO number (Monday=1, Sunday=7).
 * Provides compatibility with java.time.DayOfWeek.value API.
 */
val DayOfWeek.isoDayNumber: Int get() = ordinal + 1  // Monday=1, Sunday=7

/**
 * Day-oriented date arithmetic extensions matching java.time.LocalDate.plusDays/minusDays API.
 */
fun LocalDate.plusDays(days: Int): LocalDate = this.plus(days, DateTimeUnit.DAY)
fun LocalDate.plusDays(days: Long): LocalDate = this.plus(days.toInt(), DateTimeUnit.DAY)
fun LocalDate.minusDays(days: Int): LocalDate = this.minus(DatePeriod(days = days))
fun LocalDate.minusDays(days: Long): LocalDate = this.minus(DatePeriod(days = days.toInt()))

/**
 * Week-oriented date arithmetic extensions matching java.time.LocalDate.plusWeeks/minusWeeks API.
 */
fun LocalDate.plusWeeks(weeks: Int): LocalDate = this.plusDays(weeks * 7)
fun LocalDate.plusWeeks(weeks: Long): LocalDate = this.plusDays((weeks * 7).toInt())
fun LocalDate.minusWeeks(weeks: Int): LocalDate = this.minusDays(weeks * 7)
fun LocalDate.minusWeeks(weeks: Long): LocalDate = this.minusDays((weeks * 7).toInt())

/**
 * Month/year-oriented date arithmetic extensions matching java.time.LocalDate API.
 */
fun LocalDate.plusMonths(months: Int): LocalDate = this.plus(months, DateTimeUnit.MONTH)
fun LocalDate.plusMonths(months: Long): LocalDate = this.plus(months.toInt(), DateTimeUnit.MONTH)
/**
 * Subtraction is done as adding a negative month count.
 */
fun LocalDate.minusMonths(months: Int): LocalDate = this.plus(-months, DateTimeUnit.MONTH)
fun LocalDate.plusYears(years: Int): LocalDate = this.plus(DatePeriod(years = years))
fun LocalDate.minusYears(years: Long): LocalDate = this.minus(DatePeriod(years = years.toInt()))
fun LocalDate.plusYears(years: Long): LocalDate = this.plus(DatePeriod(years = years.toInt()))
fun LocalDate.minusYears(years: Int): LocalDate = this.minus(DatePeriod(years = years))

/**
 * Calendar boundary helpers matching java.time.LocalDate API.
 */
fun LocalDate.atStartOfMonth(): LocalDate = LocalDate(year, monthNumber, 1)

/**
 * Adding a month to the 1st never clamps, so stepping back one day lands on the last day of this
 * month.
 */
fun LocalDate.atEndOfMonth(): LocalDate =
	this.atStartOfMonth().plus(1, DateTimeUnit.MONTH).minus(DatePeriod(days = 1))

fun LocalDate.atStartOfYear(): LocalDate = LocalDate(year, 1, 1)

fun LocalDate.atEndOfYear(): LocalDate = LocalDate(year + 1, 1, 1).minus(DatePeriod(days = 1))

/**
 * The last day's number is the month length, leap years included.
 */
fun LocalDate.lengthOfMonth(): Int = this.atEndOfMonth().dayOfMonth

/**
 * LocalDate throws IllegalArgumentException when the day does not exist in this month.
 */
fun LocalDate.withDayOfMonth(dayOfMonth: Int): LocalDate = LocalDate(year, monthNumber, dayOfMonth)

/**
 * Date comparison helpers for better readability and null safety.
 */
infix fun LocalDate.isAfter(other: LocalDate?): Boolean = other != null && this > other

infix fun LocalDate.isBefore(other: LocalDate?): Boolean = other != null && this < other

fun LocalDate.isEqual(other: LocalDate?): Boolean = other != null && this == other

/**
 * Finds the next occurrence of [targetDay] on or after this date.
 * 
 * @param targetDay The day of week to find
 * @return If this date is that day, returns this date. Otherwise, returns the next occurrence.
 */
fun LocalDate.nextOrSame(targetDay: DayOfWeek): LocalDate {
	val currentDayNumber = this.dayOfWeek.isoDayNumber  // Monday=1, Sunday=7
	val targetDayNumber = targetDay.isoDayNumber
	// The +7 keeps the dividend non-negative, since Kotlin % keeps the sign of the dividend.
	// Friday (5) to Monday (1): (1 - 5 + 7) % 7 = 3 days.
	val daysUntilTarget = (targetDayNumber - currentDayNumber + 7) % 7
	return this.plusDays(daysUntilTarget)
}

/**
 * Finds the previous occurrence of [targetDay] on or before this date.
 * 
 * @param targetDay The day of week to find
 * @return If this date is that day, returns this date. Otherwise, returns the previous occurrence.
 */
fun LocalDate.previousOrSame(targetDay: DayOfWeek): LocalDate {
	val currentDayNumber = this.dayOfWeek.isoDayNumber  // Monday=1, Sunday=7
	val targetDayNumber = targetDay.isoDayNumber
	val daysSinceTarget = (currentDayNumber - targetDayNumber + 7) % 7
	return this.minusDays(daysSinceTarget)
}

/**
 * Finds the nth occurrence of a day-of-week in this month.
 * 
 * @param occurrence 1 for first occurrence, 2 for second, -1 for last, -2 for second-to-last, etc.
 * @param targetDay The day of week to find
 * @return The date of the nth occurrence, or null if it doesn't exist
 * 
 * Examples:
 * - LocalDate(2025, 11, 1).dayOfWeekInMonth(1, DayOfWeek.THURSDAY) => November 6
 * - LocalDate(2025, 11, 1).dayOfWeekInMonth(-1, DayOfWeek.SUNDAY) => November 30
 * - LocalDate(2025, 11, 1).dayOfWeekInMonth(2, DayOfWeek.TUESDAY) => November 11
 */
fun LocalDate.dayOfWeekInMonth(occurrence: Int, targetDay: DayOfWeek): LocalDate? {
	// Zero names neither a count from the start nor from the end.
	if (occurrence == 0) throw IllegalArgumentException("occurrence cannot be 0")
	
	return if (occurrence > 0) {
		// Positive occurrence: find nth occurrence from start of month
		val firstOfMonth = this.atStartOfMonth()
		val firstOccurrence = firstOfMonth.nextOrSame(targetDay)
		// Adding weeks can spill into the next month, which the check below turns into null.
		val targetDate = firstOccurrence.plusWeeks(occurrence - 1)
		// Verify it's still in the same month
		if (targetDate.monthNumber == this.monthNumber) targetDate else null
	} else {
		// Negative occurrence: find nth-to-last occurrence from end of month
		val lastOfMonth = this.atEndOfMonth()
		val lastOccurrence = lastOfMonth.previousOrSame(targetDay)
		// -1 means the last occurrence itself, so it moves back 0 weeks; -2 moves back 1 week.
		val targetDate = lastOccurrence.minusWeeks(-occurrence - 1)
		// Verify it's still in the same month
		if (targetDate.monthNumber == this.monthNumber) targetDate else null
	}
}

fun LocalDate?.toString(): String {
	if (this == null) return "NULL"
	
	val dayName = this.dayOfWeek.name.lowercase()
		.replaceFirstChar { it.uppercase() }
		.take(3)
	// This is smart-cast to non-null here, so the template calls LocalDate's own toString and does
	// not recurse.
	return "$this ($dayName)"
}

fun LocalDate?.toDebugString(): String = this.toString()

fun LocalDate?.toStartOfWeek(
	weekStart: DayOfWeek = DayOfWeek.MONDAY
): LocalDate {
	// Throws IllegalArgumentException on null, then smart-casts this to LocalDate.
	requireNotNull(this)
	// Calculate days to subtract to get to week start
	// Formula: (currentDay - weekStart + 7) % 7 gives number of days since week start
	val daysSinceWeekStart = (this.dayOfWeek.isoDayNumber - weekStart.isoDayNumber + 7) % 7
	return this.minusDays(daysSinceWeekStart)
}

fun LocalDate?.toEndOfWeek(
	weekStart: DayOfWeek = DayOfWeek.MONDAY
): LocalDate {
	requireNotNull(this)
	return this.toStartOfWeek(weekStart).plusDays(6)
}

fun localDate(dateString: String): LocalDate = LocalDate.parse(dateString)

fun LocalDate?.toEpochDays(): Int {
	requireNotNull(this)
	val epochStart = LocalDate(1970, 1, 1)
	// Negative for dates before 1970-01-01.
	return epochStart.daysUntil(this)  // Total days since 1970-01-01
}
