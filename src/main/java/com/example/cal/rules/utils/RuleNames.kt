package com.example.cal.rules.utils

import com.example.cal.RuleFactory
import com.example.cal.rules.CategoryRule
import kotlinx.datetime.LocalDate

/**
 * Splits rule text into [Piece]s: the names it contains, tagged by what we know about them, and
 * the syntax that holds them together.
 */
object RuleNames {

    enum class Kind { TAG, EVENT, FEED, CATEGORY, CATEGORY_MEMBER, PARTNER, FREE_FORM }

    sealed interface Piece {
        val text: String

        /** Characters and words holding the names together. */
        data class Syntax(override val text: String) : Piece

        data class Name(override val text: String, val kind: Kind) : Piece
    }

    fun split(rule: String): List<Piece> {
        val pieces = Pieces()
        var at = 0
        while (at < rule.length) {
            at = when {
                rule.startsWith(FREE_FORM, at) -> freeForm(rule, at, pieces)
                // A letter starts a name only after a non-alphanumeric character. In "2Tag(x)"
                // every character therefore becomes syntax, and no name is produced.
                rule[at].isLetter() && (at == 0 || !rule[at - 1].isLetterOrDigit()) -> word(rule, at, pieces)
                else -> pieces.syntax("${rule[at]}").let { at + 1 }
            }
        }
        return pieces.list
    }

    /** `@&@(text)`: the text up to the closing bracket is a single free-form name. */
    private fun freeForm(rule: String, start: Int, pieces: Pieces): Int {
        pieces.syntax(FREE_FORM)
        // With no closing bracket the name runs to the end of the rule. The returned close + 1 is
        // then past the end, which stops the loop in split.
        val close = rule.indexOf(')', start + FREE_FORM.length).let { if (it < 0) rule.length else it }
        pieces.name(rule.substring(start + FREE_FORM.length, close), Kind.FREE_FORM)
        if (close < rule.length) {
            pieces.syntax(")")
        }
        return close + 1
    }

    /** @return the index just past [word], advancing further when the word turns out to be a selector or a category with a member. */
    private fun word(rule: String, start: Int, pieces: Pieces): Int {
        var end = start
        while (end < rule.length && rule[end].isLetterOrDigit()) {
            end++
        }
        val word = rule.substring(start, end)
        val open = end.takeIf { it < rule.length && rule[it] == '(' }
        // This is the first ')' after the opening bracket, so a nested bracket cuts the argument
        // short at the inner close.
        val close = open?.let { rule.indexOf(')', it) }?.takeIf { it >= 0 }

        // A selector word counts only when a '(' follows it directly. A bare "Tag" falls through
        // to the category checks below.
        selectors[word]?.let { kind ->
            if (open != null) {
                return selector(rule, word, kind, open, close, pieces)
            }
        }

        // the word must look like a category and the factory must not read it as an ordinary rule
        if (!CategoryRule.matches(word)) {
            pieces.syntax(word)
            return end
        }
        val argument = close?.let { rule.substring(end + 1, it) }
        val clause = if (argument != null) "$word($argument)" else word
        // Both the clause and the clause with a leading "1" are probed, so a word counts as a
        // category only if neither reads as an ordinary rule.
        if (!isCategory(clause)) {
            pieces.syntax(word)
            return end
        }
        // the argument is shown as a member only when it is itself a category
        val member = argument?.takeIf { CategoryRule.matches(it) }

        pieces.name(word, Kind.CATEGORY)
        if (member == null) {
            return end
        }
        pieces.syntax("(")
        pieces.name(member, Kind.CATEGORY_MEMBER)
        pieces.syntax(")")
        // A member implies an argument, and an argument implies close was found, so close is not
        // null here.
        return close!! + 1
    }

    private fun selector(rule: String, word: String, kind: Kind, open: Int, close: Int?, pieces: Pieces): Int {
        pieces.syntax("$word(")
        val end = close ?: rule.length
        val argument = rule.substring(open + 1, end)
        val at = argument.indexOf('@')
        if (at < 0) {
            pieces.name(argument, kind)
        } else {
            // Only the first '@' splits. "Tag(a@b@c)" gives name "a" as TAG and "b@c" as PARTNER.
            pieces.name(argument.substring(0, at), kind)
            pieces.syntax("@")
            pieces.name(argument.substring(at + 1), Kind.PARTNER)
        }
        if (close != null) {
            pieces.syntax(")")
        }
        return end + 1
    }

    /** Whether the factory finds no ordinary rule for [clause], nor for it with a leading count; a failure counts as none. */
    private fun isCategory(clause: String): Boolean = listOf(clause, "1$clause").all { text ->
        try {
            RuleFactory.getRuleForString(text, PROBE_DATE) == null
        } catch (e: Throwable) {
            true
        }
    }

    /** Fixed date the probes are evaluated against. */
    private val PROBE_DATE = LocalDate(2026, 1, 5)

    private val selectors = mapOf(
        "Tag" to Kind.TAG,
        "Event" to Kind.EVENT,
        "Feed" to Kind.FEED,
    )

    private const val FREE_FORM = "@&@("

    private class Pieces {
        val list = mutableListOf<Piece>()

        fun syntax(text: String) {
            // Adjacent syntax is merged, so the list never holds two Syntax pieces in a row.
            // "Tag()" becomes the single piece "Tag()", because its empty name is dropped.
            when (val last = list.lastOrNull()) {
                is Piece.Syntax -> list[list.lastIndex] = Piece.Syntax(last.text + text)
                else -> list += Piece.Syntax(text)
            }
        }

        fun name(text: String, kind: Kind) {
            if (text.isNotEmpty()) {
                list += Piece.Name(text, kind)
            }
        }
    }
}
