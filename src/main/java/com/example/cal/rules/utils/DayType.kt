/*
 * Classifies a day as either a weekday or a weekend day.
 */
package com.example.cal.rules.utils

enum class DayType{
    WEEKDAY,
    WEEKEND
}
