/*
 * Console logging helpers that add a label and, for errors, warnings and info, wrap the message in
 * ANSI color codes, with every message printed through _println.
 */
package com.example.cal.extensions

import kotlinx.datetime.LocalDate

// logging functions & related extensions
private fun dateArrayToString(dateArray: Array<LocalDate>): String {
	var out = ""
	// Each date is followed by ", ", so the result keeps a trailing separator, and an empty array
	// gives "".
	for (date in dateArray) { out += "$date, " }
	return out
}

fun _println(out: Any?) { println(out) }
fun printOutput(out: Any?) { _println("Output: $out") }
fun printError(err: Any?) { _println("\u001B[31mError: $err\u001B[0m") }
fun printWarning(warn: Any?) { _println("\u001B[33mWarning: $warn\u001B[0m") }
fun printInfo(info: Any?) { _println("\u001B[32mInfo: $info\u001B[0m") }
