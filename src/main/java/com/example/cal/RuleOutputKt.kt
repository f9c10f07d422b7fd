@file:JvmName("RuleOutputKt")

package com.example.cal

import kotlinx.datetime.LocalDate

/** The time-less [RuleOutput] for [this] date. */
fun LocalDate.toRuleOutput(): RuleOutput = RuleOutput(this)

/** Maps each date of [this] to its time-less [RuleOutput]; order is preserved. */
fun List<LocalDate>.toRuleOutputs(): List<RuleOutput> = map(LocalDate::toRuleOutput)

/** The [date]s of [this] outputs, in order; the time, when present, is dropped. */
val List<RuleOutput>.dates: List<LocalDate> get() = map(RuleOutput::date)
