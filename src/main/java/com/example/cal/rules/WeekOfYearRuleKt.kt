/*
 * Turns a day-of-week constant into title case, e.g. MONDAY becomes Monday.
 */
@file:JvmName("WeekOfYearRuleKt")

package com.example.cal.rules

import kotlinx.datetime.DayOfWeek

internal fun DayOfWeek.displayName(): String = name.lowercase().replaceFirstChar { it.uppercase() }
