@file:JvmName("GregorianCalendarKt")

package com.example.cal.calendars

/** Three-letter English month abbreviations, mapped to month numbers 1-12. */
val ENGLISH_MONTH_NAMES: Map<String, MonthLabel> =
    listOf(
        "Jan", "Feb", "Mar", "Apr", "May", "Jun",
        "Jul", "Aug", "Sep", "Oct", "Nov", "Dec",
    ).mapIndexed { index, name -> name to MonthLabel(index + 1) }.toMap()
