/*
 * Declares a single no-argument method, getRegex, whose implementers return a String.
 */
package com.example.cal

interface RegexProvider {
    fun getRegex(): String
}
