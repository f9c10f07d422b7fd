/*
 * Lists the twelve months, each with its 1-based month number.
 */
package com.example.cal.enums

enum class MonthCode(val monthNumber: Int) {
    Jan(1),
    Feb(2),
    Mar(3),
    Apr(4),
    May(5),
    Jun(6),
    Jul(7),
    Aug(8),
    Sep(9),
    Oct(10),
    Nov(11),
    Dec(12);

    /**
     * Needs an existing instance to call; returns null for numbers outside 1..12.
     */
    fun fromMonthNumber(monthNumber: Int): MonthCode? {
        return entries.firstOrNull { it.monthNumber == monthNumber }
    }
}
