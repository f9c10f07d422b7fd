/*
 * Step units with their written keyword and length in seconds, declared largest first because
 * fromTicks takes the first unit that divides a step.
 */
package com.example.cal.time

enum class IntervalUnit(val keyword: String, val seconds: Int) {
    Hour("Hourly", 3600),
    Minute("Minutely", 60),
    Second("Secondly", 1),
}
