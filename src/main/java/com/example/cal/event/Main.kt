package com.example.cal.event

/** The library's example: prints the dates of `WD`, `!Fri` from 2023-01-01 to 2025-12-31. */
fun main(args: Array<String>) = eventEngineExample(args)
