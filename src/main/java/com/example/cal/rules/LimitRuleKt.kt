/*
 * Prefix strings that LimitRule.ruleToNL puts before its joined month names.
 */
@file:JvmName("LimitRuleKt")

package com.example.cal.rules

const val LIMITED_TO = "limited to "

const val EXCLUDING = "excluding "
