package com.example.cal.rules.utils

/**
 * Sub-syntax for marking a rule's clauses as hand-picked by wrapping them in
 * `{{}}`.
 *
 * Anything inside `{{}}` is a manual clause; the rest of the rule is the
 * pattern. Rules consume their own clauses via [split].
 */
object ManualDates {
    const val OPEN = "{{"
    const val CLOSE = "}}"

    /**
     * Only the opening marker counts, so a rule holding just "}}" is unmarked and passes through
     * split and strip unchanged.
     */
    fun isMarked(rule: String): Boolean = rule.contains(OPEN)

    fun strip(rule: String): String =
        if (!isMarked(rule)) rule else rule.replace(OPEN, "").replace(CLOSE, "")

    /**
     * Splits into pattern clauses and manual clauses. Unclosed markers degrade:
     * an open marker without a close sends the rest to the manual part, a close
     * marker without an open is kept as plain text.
     */
    fun split(rule: String): ManualDateSplit {
        // An unmarked rule is all pattern, with an empty manual part.
        if (!isMarked(rule)) return ManualDateSplit(rule.trim(), "")
        val pattern = mutableListOf<String>()
        val manual = mutableListOf<String>()
        var inManual = false
        var buffer = StringBuilder()

        // Moves the buffered text, split at top level, into the given list.
        fun flush(into: MutableList<String>) {
            splitTopLevel(buffer.toString()).forEach(into::add)
            buffer = StringBuilder()
        }

        var i = 0
        while (i < rule.length) {
            when {
                // The flag makes a second "{{" inside a manual span fall to the else branch and
                // stay as literal text.
                rule.startsWith(OPEN, i) && !inManual -> {
                    flush(pattern)
                    inManual = true
                    i += OPEN.length
                }
                // A "}}" outside a manual span falls to the else branch and stays in the pattern
                // text.
                rule.startsWith(CLOSE, i) && inManual -> {
                    flush(manual)
                    inManual = false
                    i += CLOSE.length
                }
                else -> {
                    buffer.append(rule[i])
                    i++
                }
            }
        }
        // If a "{{" was never closed, the trailing text lands in the manual part.
        flush(if (inManual) manual else pattern)
        // Pieces from separate spans are rejoined with ", ".
        return ManualDateSplit(pattern.joinToString(", "), manual.joinToString(", "))
    }

    /** Appends more manual clauses to a rule, keeping the pattern part intact. */
    fun plusManual(rule: String, clauses: String): String {
        if (clauses.isBlank()) return rule
        val split = split(rule)
        // Blank parts are dropped so an empty existing manual part leaves no leading comma.
        val manual = listOf(split.manual, clauses).filter { it.isNotBlank() }.joinToString(", ")
        return join(split.pattern, manual)
    }

    /** Joins a pattern part and a manual part into a single marked rule. */
    fun join(pattern: String, manual: String): String {
        // Stripping markers first keeps an already-marked part from being wrapped twice; comma
        // trimming drops separators left at the edges.
        val pat = strip(pattern).trim().trim(',').trim()
        val man = strip(manual).trim().trim(',').trim()
        return when {
            man.isEmpty() -> pat
            pat.isEmpty() -> "$OPEN$man$CLOSE"
            else -> "$pat, $OPEN$man$CLOSE"
        }
    }
}
