package com.example.cal.ics

import com.example.cal.WeekConfig
import com.example.cal.rules.utils.easter.EasterDay
import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalDate

/**
 * Renders this repeat rule as DSL rule texts, each prefixed with `!` when [negate] is set
 * (as for an `EXRULE`). Each of [exDates] follows as a `!date` entry.
 *
 * Shapes without a DSL form throw [UnsupportedIcsRRuleException].
 */
fun IcsRRule.toDslRules(
    exDates: List<LocalDate> = emptyList(),
    weekConfig: WeekConfig = WeekConfig(),
    negate: Boolean = false,
): List<String> {
    if (isSubDaily()) {
        throw UnsupportedIcsRRuleException(
            "A recurrence within a day has no form as a rule over days",
        )
    }
    if (byWeekNos.isNotEmpty()) {
        throw UnsupportedIcsRRuleException("BYWEEKNO has no DSL form")
    }
    val sign = if (negate) "!" else ""
    val rules = mutableListOf<String>()
    // Order matters. The clamp idiom carries BYSETPOS=-1 with no BYDAY, so the BYSETPOS path would
    // throw on it. Easter rules are checked first because they refuse every other BY part.
    rules += convertByEaster(sign)
        ?: convertClampIdiom(sign)
        ?: if (bySetPos.isNotEmpty()) {
            convertWithBySetPos(
                bySetPos = bySetPos,
                byDay = byDay,
                byMonthDay = byMonthDays.firstOrNull(),
                freq = freq,
                byMonths = byMonths,
                interval = interval,
                weekConfig = weekConfig,
                sign = sign,
            )
        } else {
            when (freq) {
                IcsFrequency.DAILY -> convertDaily(interval, sign)
                IcsFrequency.WEEKLY -> convertWeekly(
                    interval = interval,
                    byDay = byDay,
                    weekConfig = weekConfig,
                    sign = sign,
                )
                IcsFrequency.MONTHLY -> convertMonthly(
                    interval = interval,
                    byDay = byDay,
                    byMonthDays = byMonthDays,
                    weekConfig = weekConfig,
                    sign = sign,
                )
                IcsFrequency.YEARLY -> convertYearly(
                    interval = interval,
                    byMonths = byMonths,
                    byMonthDays = byMonthDays,
                    byDay = byDay,
                    weekConfig = weekConfig,
                    sign = sign,
                )

                // isSubDaily is expected to have refused these already. Reaching this branch
                // raises IllegalStateException, not UnsupportedIcsRRuleException.
                IcsFrequency.HOURLY,
                IcsFrequency.MINUTELY,
                IcsFrequency.SECONDLY,
                -> error("refused above")
            }
        }
    // This runs after the body rules, so a conversion error is reported before the EXRULE BYMONTH
    // error. Yearly converters use BYMONTH themselves, and the Easter and clamp paths never leave
    // BYMONTH here.
    monthLimit(negate)?.let(rules::add)
    // Exception dates are always negated, even when negate is false. They take the ISO text form
    // of LocalDate.
    exDates.forEach { rules += "!$it" }
    return rules
}

/** `BYEASTER` only has an exact form on an annual recurrence, and never combines. */
private fun IcsRRule.convertByEaster(sign: String): List<String>? {
    if (byEaster.isEmpty()) return null
    if (freq != IcsFrequency.YEARLY || interval != 1) {
        throw UnsupportedIcsRRuleException(
            "BYEASTER only has a DSL form on FREQ=YEARLY with INTERVAL=1",
        )
    }
    if (hasOtherByParts()) {
        throw UnsupportedIcsRRuleException("BYEASTER combined with another BY part has no DSL form")
    }
    return byEaster.map { sign + easterRule(it) }
}

/** Any BY part besides the Easter ones, which an annual-Easter rule cannot share with. */
private fun IcsRRule.hasOtherByParts(): Boolean =
    byDay.isNotEmpty() || byMonthDays.isNotEmpty() || byMonths.isNotEmpty() ||
        byWeekNos.isNotEmpty() || bySetPos.isNotEmpty()

/**
 * The more specific [EasterDay] name for [offset], else the `Easter`/`Easter±PnDay` arithmetic
 * form.
 */
private fun easterRule(offset: Int): String {
    // If several entries share an offset, the first declared one wins.
    val named = EasterDay.entries.firstOrNull { it.offsetDays == offset }
    return when {
        named == EasterDay.SUNDAY -> "Easter"
        named != null -> "Easter(${named.name})"
        // An unnamed offset uses the arithmetic form: 5 gives "Easter+P5Day". An unnamed 0 would
        // render as "Easter-P0Day".
        offset > 0 -> "Easter+P${offset}Day"
        else -> "Easter-P${-offset}Day"
    }
}

/**
 * Maps `BYMONTHDAY=28..<n>;BYSETPOS=-1` (with n of at least 29 and no `BYDAY`) on a monthly
 * or yearly repeat back to the DSL's `CLAMP` form.
 */
private fun IcsRRule.convertClampIdiom(sign: String): List<String>? {
    if (bySetPos != listOf(-1) || byDay.isNotEmpty()) return null
    val bound = byMonthDays.lastOrNull() ?: return null
    // The month days must be exactly 28 up to the bound, ascending. For example 28,29,30,31 with
    // BYSETPOS=-1 and INTERVAL=2 gives "31Month2(CLAMP)". Any other list falls through to the
    // later converters.
    if (bound < 29 || byMonthDays != (28..bound).toList()) return null
    val range = "$sign$bound"
    val every = intervalSuffix(interval)
    return when (freq) {
        // A monthly repeat with BYMONTH is not treated as the idiom. It then reaches the BYSETPOS
        // path, which throws because BYDAY is empty.
        IcsFrequency.MONTHLY -> if (byMonths.isEmpty()) listOf("${range}Month$every(CLAMP)") else null
        IcsFrequency.YEARLY -> {
            // Without a single month the idiom is not recognised, and the BYSETPOS path throws for
            // the same reason.
            val month = byMonth ?: return null
            listOf("$range${toMonthCode(month)}$every(CLAMP)")
        }
        else -> null
    }
}

/**
 * `BYMONTH` on a repeat that is not yearly becomes a `LIMIT` element. Inside an `EXRULE`
 * it has no DSL form.
 */
private fun IcsRRule.monthLimit(negate: Boolean): String? {
    if (freq == IcsFrequency.YEARLY || byMonths.isEmpty()) return null
    if (negate) {
        throw UnsupportedIcsRRuleException(
            "BYMONTH inside an EXRULE has no DSL form",
        )
    }
    // Months are sorted, so BYMONTH=6,1 gives "LIMIT(Jan.Jun)" whatever the input order.
    return "LIMIT(${byMonths.sorted().joinToString(".") { toMonthCode(it) }})"
}

/** A [WeekConfig] built from this rule's `WKST`. */
fun IcsRRule.toWeekConfig(): WeekConfig = WeekConfig(wkst)

/**
 * Renders `BYSETPOS` with `BYDAY` as one `<pos>__<days>__OF__<span>` element, where the span
 * is the week, the month, the year, or a single `BYMONTH` month.
 *
 * `BYMONTHDAY`, several `BYMONTH` values, daily and finer repeats throw
 * [UnsupportedIcsRRuleException].
 */
private fun convertWithBySetPos(
    bySetPos: List<Int>,
    byDay: List<ByDayEntry>,
    byMonthDay: Int?,
    freq: IcsFrequency,
    byMonths: List<Int>,
    interval: Int,
    weekConfig: WeekConfig,
    sign: String,
): List<String> {
    if (byDay.isEmpty()) {
        throw UnsupportedIcsRRuleException("BYSETPOS without BYDAY is not supported")
    }
    if (byMonthDay != null) {
        throw UnsupportedIcsRRuleException("BYSETPOS combined with BYMONTHDAY is not supported")
    }
    val setPosStr = formatBySetPos(bySetPos)
    val innerRule = formatByDayAsInnerRule(byDay, weekConfig)
    return when (freq) {
        IcsFrequency.DAILY -> throw UnsupportedIcsRRuleException("BYSETPOS with FREQ=DAILY is not supported")
        IcsFrequency.WEEKLY -> listOf("$sign${setPosStr}__${innerRule}__OF__WEEK")
        IcsFrequency.MONTHLY -> listOf("$sign${setPosStr}__${innerRule}__OF__MONTH")
        IcsFrequency.YEARLY -> when {
            // YEARLY without BYMONTH refers to the whole year.
            byMonths.isEmpty() -> {
                if (interval != 1) {
                    throw UnsupportedIcsRRuleException("FREQ=YEARLY;INTERVAL>1 with BYSETPOS but no BYMONTH has no DSL form")
                }
                listOf("$sign${setPosStr}__${innerRule}__OF__YEAR")
            }
            // YEARLY with one month takes a single position only.
            byMonths.size == 1 -> {
                val monthCode = toMonthCode(byMonths.single())
                // The month is converted first, so an invalid month is reported before several
                // positions are.
                if (bySetPos.size != 1) {
                    throw UnsupportedIcsRRuleException("FREQ=YEARLY with multiple BYSETPOS values is not supported")
                }
                listOf("$sign${setPosStr}__${innerRule}__OF__$monthCode${intervalSuffix(interval)}")
            }
            // Several months have no DSL form.
            else -> throw UnsupportedIcsRRuleException("FREQ=YEARLY with BYSETPOS needs a single BYMONTH")
        }

        IcsFrequency.HOURLY,
        IcsFrequency.MINUTELY,
        IcsFrequency.SECONDLY,
        -> throw UnsupportedIcsRRuleException("BYSETPOS on a repeat within a day is not supported")
    }
}

/** Formats the `BYSETPOS` list as DSL text: `25`, `(1..5)`, or `(2.4.6)`. */
private fun formatBySetPos(bySetPos: List<Int>): String {
    if (bySetPos.size == 1) return bySetPos[0].toString()
    val sorted = bySetPos.sorted()
    // `..` only for a contiguous run whose values share one sign; otherwise the values are listed.
    val contiguous = sorted.zipWithNext().all { (a, b) -> b == a + 1 } &&
        (sorted.all { it > 0 } || sorted.all { it < 0 })
    // A non-contiguous list keeps its BYSETPOS order. For example 3,1,2 gives "(1..3)", 2,6,4
    // gives "(2.6.4)", and -1,1 gives "(-1.1)" because the signs differ.
    return if (contiguous) "(${sorted.first()}..${sorted.last()})" else "(${bySetPos.joinToString(".")})"
}

/**
 * Formats a `BYDAY` list as a DSL day set: `WD` or `WE` when its days are exactly the
 * configured weekdays or weekend days, a single day code, or the day codes in `BYDAY`
 * order wrapped in parentheses, such as `(Mon.Wed.Fri)`.
 */
private fun formatByDayAsInnerRule(byDay: List<ByDayEntry>, weekConfig: WeekConfig): String {
    // Duplicates collapse here. The WD and WE shortcuts compare sets, so BYDAY order is irrelevant
    // for them.
    val days = byDay.map { it.dayOfWeek }.toSet()
    return when {
        days == weekConfig.weekdays -> "WD"
        days == weekConfig.weekendDays -> "WE"
        byDay.size == 1 -> toDslCode(byDay[0].dayOfWeek)
        else -> byDay.joinToString(prefix = "(", separator = ".", postfix = ")") { toDslCode(it.dayOfWeek) }
    }
}

private fun convertDaily(interval: Int, sign: String): List<String> {
    return listOf("${sign}Day${intervalSuffix(interval)}")
}

private fun convertWeekly(
    interval: Int,
    byDay: List<ByDayEntry>,
    weekConfig: WeekConfig,
    sign: String,
): List<String> {
    if (byDay.isEmpty()) {
        return listOf("${sign}Weekly${intervalSuffix(interval)}")
    }
    val days = byDay.map { it.dayOfWeek }.toSet()
    val every = intervalSuffix(interval)
    return when {
        // WD and WE stand for the sets only every week, since WD2 means every 2nd weekday. Otherwise
        // each BYDAY entry becomes its own element and ordinals are ignored. For example MO,FR with
        // INTERVAL=2 gives "Mon2" and "Fri2".
        days == weekConfig.weekdays && interval == 1 -> listOf("${sign}WD$every")
        days == weekConfig.weekendDays && interval == 1 -> listOf("${sign}WE$every")
        else -> byDay.map { "${sign}${toDslCode(it.dayOfWeek)}$every" }
    }
}

private fun convertMonthly(
    interval: Int,
    byDay: List<ByDayEntry>,
    byMonthDays: List<Int>,
    weekConfig: WeekConfig,
    sign: String,
): List<String> {
    if (byMonthDays.isNotEmpty()) {
        // BYMONTHDAY takes precedence, and any BYDAY is dropped. For example 1,15 with INTERVAL=3
        // gives "1Month3" and "15Month3".
        return byMonthDays.map { "${sign}${it}Month${intervalSuffix(interval)}" }
    }
    if (byDay.isEmpty()) {
        return listOf("${sign}Monthly${intervalSuffix(interval)}")
    }
    // With interval 1, a monthly set of plain weekdays selects the same days as a weekly one.
    // Larger intervals skip whole months, which the weekly form cannot express.
    if (byDay.none { it.ordinal != null }) {
        if (interval != 1) {
            throw UnsupportedIcsRRuleException("FREQ=MONTHLY;INTERVAL>1 with a non-ordinal BYDAY has no DSL form")
        }
        return convertWeekly(interval = 1, byDay = byDay, weekConfig = weekConfig, sign = sign)
    }
    // Ordinal entries keep their position: 2MO,-1FR gives "2Mon" and "-1Fri". Plain entries in a
    // mixed list go through the interval check below.
    return byDay.map { entry ->
        monthlyByDayRule(entry = entry, interval = interval, sign = sign)
    }
}

private fun monthlyByDayRule(
    entry: ByDayEntry,
    interval: Int,
    sign: String,
): String {
    val day = toDslCode(entry.dayOfWeek)
    return if (entry.ordinal != null) {
        "$sign${entry.ordinal}$day${intervalSuffix(interval)}"
    } else {
        if (interval != 1) {
            throw UnsupportedIcsRRuleException(
                "FREQ=MONTHLY;INTERVAL>1 with a non-ordinal BYDAY ($day) has no DSL form",
            )
        }
        "$sign$day"
    }
}

private fun convertYearly(
    interval: Int,
    byMonths: List<Int>,
    byMonthDays: List<Int>,
    byDay: List<ByDayEntry>,
    weekConfig: WeekConfig,
    sign: String,
): List<String> {
    if (byDay.isEmpty()) return convertYearlyDate(interval, byMonths, byMonthDays, sign)
    return convertYearlyByDay(interval, byMonths, byDay, weekConfig, sign)
}

// Yearly without BYDAY: one element per BYMONTH × BYMONTHDAY pair.
private fun convertYearlyDate(
    interval: Int,
    byMonths: List<Int>,
    byMonthDays: List<Int>,
    sign: String,
): List<String> = when {
    byMonths.isEmpty() && byMonthDays.isEmpty() ->
        listOf("${sign}Yearly${intervalSuffix(interval)}")

    // This is the cross product of months and days. BYMONTH=1,7;BYMONTHDAY=1 gives "1Jan" and
    // "1Jul".
    byMonths.isNotEmpty() && byMonthDays.isNotEmpty() ->
        byMonths.flatMap { m ->
            byMonthDays.map { day ->
                "$sign$day${toMonthCode(m)}${intervalSuffix(interval)}"
            }
        }

    else -> throw UnsupportedIcsRRuleException("FREQ=YEARLY requires both BYMONTH and BYMONTHDAY, or neither")
}

private fun convertYearlyByDay(
    interval: Int,
    byMonths: List<Int>,
    byDay: List<ByDayEntry>,
    weekConfig: WeekConfig,
    sign: String,
): List<String> =
    if (byMonths.isEmpty()) {
        yearlyYearScopedRules(interval, byDay, weekConfig, sign)
    } else {
        yearlyMonthScopedRules(interval, byMonths, byDay, weekConfig, sign)
    }

// With BYMONTH: without ordinals, the whole day set is scoped to the months in one element.
// With ordinals, only a single month is supported and each BYDAY entry becomes its own
// element in that month.
private fun yearlyMonthScopedRules(
    interval: Int,
    byMonths: List<Int>,
    byDay: List<ByDayEntry>,
    weekConfig: WeekConfig,
    sign: String,
): List<String> {
    val every = intervalSuffix(interval)
    return if (byDay.none { it.ordinal != null }) {
        val inner = formatByDayAsInnerRule(byDay, weekConfig)
        // Months keep their BYMONTH order here, unlike LIMIT, which sorts them.
        listOf("${sign}ALL__${inner}__OF__${toMonthSpec(byMonths)}$every")
    } else {
        val month = byMonths.singleOrNull()
            ?: throw UnsupportedIcsRRuleException(
                "FREQ=YEARLY with an ordinal BYDAY and several BYMONTH values is not supported",
            )
        val monthCode = toMonthCode(month)
        byDay.map { entry ->
            val dow = toDslCode(entry.dayOfWeek)
            // A plain entry in a mixed list selects every such weekday of the month.
            val ordToken = entry.ordinal?.toString() ?: "ALL"
            "$sign${ordToken}__${dow}__OF__$monthCode$every"
        }
    }
}

// Without BYMONTH only `INTERVAL=1` has a DSL form.
private fun yearlyYearScopedRules(
    interval: Int,
    byDay: List<ByDayEntry>,
    weekConfig: WeekConfig,
    sign: String,
): List<String> {
    // This is checked before ordinals, so any interval above 1 without BYMONTH fails.
    if (interval != 1) {
        throw UnsupportedIcsRRuleException("FREQ=YEARLY;INTERVAL>1 with BYDAY but no BYMONTH has no DSL form")
    }
    if (byDay.none { it.ordinal != null }) {
        // Yearly plain weekdays select every such weekday, the same days as a weekly repeat.
        return convertWeekly(interval = 1, byDay = byDay, weekConfig = weekConfig, sign = sign)
    }
    return byDay.map { entry ->
        val day = toDslCode(entry.dayOfWeek)
        if (entry.ordinal != null) {
            "$sign${entry.ordinal}__${day}__OF__YEAR"
        } else {
            "$sign$day"
        }
    }
}

// An interval of 1 adds nothing; any other interval is appended as a number.
private fun intervalSuffix(interval: Int): String = if (interval == 1) "" else interval.toString()

private fun toDslCode(day: DayOfWeek): String = when (day) {
    DayOfWeek.MONDAY -> "Mon"
    DayOfWeek.TUESDAY -> "Tue"
    DayOfWeek.WEDNESDAY -> "Wed"
    DayOfWeek.THURSDAY -> "Thu"
    DayOfWeek.FRIDAY -> "Fri"
    DayOfWeek.SATURDAY -> "Sat"
    DayOfWeek.SUNDAY -> "Sun"
}

/** A single month as `Jan`, several as `(Jan.Jun)`. */
private fun toMonthSpec(months: List<Int>): String = if (months.size == 1) {
    toMonthCode(months.single())
} else {
    months.joinToString(prefix = "(", separator = ".", postfix = ")") { toMonthCode(it) }
}

/**
 * Out-of-range month numbers surface as UnsupportedIcsRRuleException rather than as a generic
 * error.
 */
private fun toMonthCode(month: Int): String = when (month) {
    1 -> "Jan"
    2 -> "Feb"
    3 -> "Mar"
    4 -> "Apr"
    5 -> "May"
    6 -> "Jun"
    7 -> "Jul"
    8 -> "Aug"
    9 -> "Sep"
    10 -> "Oct"
    11 -> "Nov"
    12 -> "Dec"
    else -> throw UnsupportedIcsRRuleException("Invalid month number: $month")
}
