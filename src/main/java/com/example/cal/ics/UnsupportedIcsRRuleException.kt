package com.example.cal.ics

/**
 * Raised when an RRULE part or value is outside the supported subset.
 */
class UnsupportedIcsRRuleException(message: String) : Exception(message)
