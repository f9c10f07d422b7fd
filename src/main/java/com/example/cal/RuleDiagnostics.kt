package com.example.cal

/**
 * Debug logging hook. Messages are passed as lazy lambdas and the
 * default sink is a no-op, so a message is only built when a caller
 * installs a real sink:
 * ```
 * RuleDiagnostics.debug = { System.err.println(it()) }
 * ```
 */
object RuleDiagnostics {
    /** Sink for diagnostic messages; no-op by default. */
    var debug: (() -> String) -> Unit = {}
}
