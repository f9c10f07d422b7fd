package com.example.cal.rules.utils

import com.example.cal.rules.utils.easter.EasterDay
import com.example.cal.rules.utils.easter.EasterReckoning

/**
 * Converts rules between the legacy keyword spellings (`MOON`, `EASTER`, `Dawn`, `Dusk`) and the
 * modern ones (`Moon`, `Easter`, `Sunrise(CIVIL)`, `Sunset(CIVIL)`).
 */
object RuleSpelling {

    /** Rewrites the legacy keywords in [rule] to the modern spelling. */
    fun modernise(rule: String): String = rewrite(rule, OLD) { keyword, args ->
        when (keyword) {
            "MOON" -> "Moon${args.orEmpty()}"
            "Dawn", "Dusk" -> args?.let { keyword + it } ?: TWILIGHT.getValue(keyword)
            else -> "Easter${args?.let { easterArgs(it, ::modernEaster) }.orEmpty()}"
        }
    }

    /** Rewrites the modern `Moon` and `Easter` keywords in [rule] back to the legacy spelling. */
    fun legacy(rule: String): String = rewrite(rule, NEW) { keyword, args ->
        when (keyword) {
            "Moon" -> "MOON${args.orEmpty()}"
            else -> "EASTER${args?.let { easterArgs(it, ::legacyEaster) }.orEmpty()}"
        }
    }

    /**
     * Dawn and Dusk are only read here. legacy never turns Sunrise or Sunset back into them.
     */
    private val OLD = keywordRegex("MOON|EASTER|Dawn|Dusk")
    private val NEW = keywordRegex("Moon|Easter")

    /** Replacements for a twilight keyword given without arguments. */
    private val TWILIGHT = mapOf(
        "Dawn" to "Sunrise(CIVIL)",
        "Dusk" to "Sunset(CIVIL)",
    )

    private fun rewrite(rule: String, keywords: Regex, spell: (keyword: String, args: String?) -> String): String =
        keywords.replace(rule) { match ->
            val keyword = match.groupValues[1]
            val args = match.groupValues[2].ifEmpty { null }
            when {
                // a moon keyword without arguments stays as written
                keyword.equals("MOON", ignoreCase = true) && args == null -> match.value
                // a keyword that is the argument of some other name stays as written
                isANameInBrackets(rule, match.range.first) -> match.value
                else -> spell(keyword, args)
            }
        }

    /** Whether the keyword at [at] is the bracketed argument of some other name. */
    private fun isANameInBrackets(rule: String, at: Int): Boolean {
        if (at == 0 || rule[at - 1] != '(') return false
        // the word the bracket belongs to; period anchors do not count as names
        val opener = rule.substring(0, at - 1).takeLastWhile { it.isLetterOrDigit() || it == '@' || it == '&' }
        return opener.isNotEmpty() && opener !in PERIOD_ANCHORS
    }

    private val PERIOD_ANCHORS = setOf("DAY", "WEEK", "MONTH", "YEAR", "SPAN")

    /** Puts each comma-separated argument through [respell] and rejoins them in brackets. */
    private fun easterArgs(args: String, respell: (String) -> String): String =
        args.removePrefix("(").removeSuffix(")")
            .split(",")
            .joinToString(", ", prefix = "(", postfix = ")") { respell(it.trim()) }

    /**
     * A token that neither lookup knows is kept as written.
     */
    private fun modernEaster(token: String): String = EasterDay.fromToken(token)?.name
        ?: EasterReckoning.fromToken(token)?.name
        ?: token

    private fun legacyEaster(token: String): String = EasterDay.fromToken(token)?.tokens?.first()
        ?: EasterReckoning.fromToken(token)?.token
        ?: token

    /** A standalone keyword from [words], with an optional bracketed argument list. */
    private fun keywordRegex(words: String) = Regex("(?<![A-Za-z0-9])($words)(\\([^()]*\\))?(?![A-Za-z0-9])")
}
