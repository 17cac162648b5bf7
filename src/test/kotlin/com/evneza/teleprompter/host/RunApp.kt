package com.evneza.teleprompter.host

import kotlin.system.exitProcess
import org.junit.runner.JUnitCore

/** Command-line entry point: runs [AppLauncher] in the Robolectric host and exits with its status. */
fun main() {
    val result = JUnitCore.runClasses(AppLauncher::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
