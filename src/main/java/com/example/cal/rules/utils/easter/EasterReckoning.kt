/*
 * Finds an Easter reckoning by its exact, case-sensitive enum name or token, and returns null when
 * neither matches.
 */
package com.example.cal.rules.utils.easter

/**
 * Which church calendar's Easter reckoning is followed.
 */
enum class EasterReckoning(val token: String, val readablePrefix: String) {
    WESTERN("Western", ""),
    ORTHODOX("Orthodox", "Orthodox "),
    ;

    companion object {
        fun fromToken(token: String): EasterReckoning? =
            entries.firstOrNull { it.name == token || it.token == token }
    }
}
