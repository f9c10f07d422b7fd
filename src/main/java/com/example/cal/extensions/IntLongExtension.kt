package com.example.cal.extensions

import kotlinx.datetime.DatePeriod

// Any Int or Long can be turned into a DatePeriod by calling .days(), .weeks(), .months(), or .years()
// e.g. "30.days()" is the same period that plusDays(30) adds to a LocalDate

fun Int.years(): DatePeriod = DatePeriod(years = this)

/**
 * DatePeriod fields are Int, so the Long is narrowed with toInt.
 */
fun Long.years(): DatePeriod = DatePeriod(years = this.toInt())

fun Int.months(): DatePeriod = DatePeriod(months = this)

fun Long.months(): DatePeriod = DatePeriod(months = this.toInt())

/**
 * DatePeriod has no weeks field, so weeks are stored as days.
 */
fun Int.weeks(): DatePeriod = DatePeriod(days = this * 7)

fun Long.weeks(): DatePeriod = DatePeriod(days = (this * 7).toInt())

fun Int.days(): DatePeriod = DatePeriod(days = this)

fun Long.days(): DatePeriod = DatePeriod(days = this.toInt())
