/*
 * Starts the program as its own process with a temp home and checks the run's log file. The two
 * header lines come first, and the log path appears both in the file and on the console. A logs
 * folder that cannot be made leaves the app running with no path printed. An uncaught exception on
 * another thread lands in the log and in crashes.log.
 */
package com.brivofen.desktop

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class LogFileTest {
    @Test
    fun `a run logs its header and UiLog lines to a file in the data directory`() {
        val home = newHome()
        val program = Program(home)
        try {
            val log = program.logOnceRendered().lines()
            // The header lines are written to the file before System.out and System.err are
            // redirected, so they always open the log.
            assertEquals(listOf("VaultVPN 1.0.0 (env production)", "vaultvpn.debug: unset"), log.take(2))
            // single() also asserts that the run wrote exactly one log file.
            val path = dataDir(home).resolve("logs").listFiles()!!.single().absolutePath
            assertTrue("D VaultVPN: log file: $path" in log)
            assertTrue("D VaultVPN: log file: $path" in program.text())
        } finally {
            program.process.destroy()
        }
    }

    @Test
    fun `without a writable log folder the app still starts and logs no path`() {
        val home = newHome()
        dataDir(home).mkdirs()
        // A plain file named logs makes mkdirs fail and FileOutputStream throw; install catches
        // that and leaves the log inactive.
        dataDir(home).resolve("logs").writeText("not a folder")
        val program = Program(home)
        try {
            // With no log file, the renderer line on the console is the sign that the first frame
            // was drawn.
            waitFor("the first frame") { "VaultVPN: renderer" in program.text() }
            assertFalse("log file:" in program.text())
        } finally {
            program.process.destroy()
        }
    }

    @Test
    fun `an uncaught exception is recorded and logged`() {
        val home = newHome()
        val program = Program(home, mainClass = CrashingLaunch::class.java.name)
        try {
            // The crash may be logged after the first frame, so the log is polled until it holds
            // both.
            val log = waitFor("the logged crash") { program.logOnceRendered().takeIf { "IllegalStateException: test crash" in it } }
            assertTrue("E Uncaught exception in thread \"vaultvpn-test-crash\"" in log)
            val crashes = waitFor("the crash record") { dataDir(home).resolve("crashes.log").takeIf { it.exists() }?.readText() }
            assertTrue("thread \"vaultvpn-test-crash\"" in crashes && "test crash" in crashes)
        } finally {
            program.process.destroy()
        }
    }
}

/** Starts the program through main() and then throws on a thread of its own. */
object CrashingLaunch {
    @JvmStatic
    fun main(args: Array<String>) {
        Thread({
            // The thread waits until main has installed a default handler, so the exception
            // reaches the app's handler and not the JVM default.
            while (Thread.getDefaultUncaughtExceptionHandler() == null) Thread.sleep(50)
            throw IllegalStateException("test crash")
        }, "vaultvpn-test-crash").start()
        // main runs on the launching thread while the crashing thread waits.
        com.brivofen.desktop.main(args)
    }
}
