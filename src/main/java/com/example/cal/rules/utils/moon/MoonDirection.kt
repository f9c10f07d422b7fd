/*
 * Waxing runs from new moon to full; waning from full to new.
 */
package com.example.cal.rules.utils.moon

enum class MoonDirection { WAXING, WANING }
