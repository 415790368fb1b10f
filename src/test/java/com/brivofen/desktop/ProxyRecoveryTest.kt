/*
 * Runs the program with --recover-proxy as its own process and checks the Linux branch, where
 * recovery calls gsettings to set GNOME's proxy mode to none. The environment puts the setting in
 * a keyfile under the temp home, so the program and the test's own gsettings calls share one file
 * and the user's real settings stay untouched.
 */
package com.brivofen.desktop

import com.brivofen.ui.platform.tunnel.DesktopProxyRecovery
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** GNOME's proxy mode kept in a keyfile under the test's own config folder, as build-notes describe. */
class ProxyRecoveryTest {
    private val home = newHome()
    private val gsettingsEnv = mapOf("GSETTINGS_BACKEND" to "keyfile", "XDG_CONFIG_HOME" to File(home, "config").path)

    @Test
    fun `--recover-proxy turns the system proxy off and exits 0`() {
        // The mode is set to manual first, so reading none afterwards proves the program changed
        // it.
        gsettings("set", "org.gnome.system.proxy", "mode", "manual")
        val run = recover(gsettingsEnv)
        assertTrue("VaultVPN: system proxy turned off" in run.text())
        // gsettings get prints a string value in single quotes.
        assertEquals("'none'", gsettings("get", "org.gnome.system.proxy", "mode"))
    }

    @Test
    fun `a failing gsettings is reported and the run still exits 0`() {
        // With PATH pointing nowhere, gsettings cannot start; output catches that, run returns
        // false, and the failure message is printed while the exit status is still expected to be
        // 0.
        val run = recover(gsettingsEnv + ("PATH" to "/nonexistent"))
        assertTrue("VaultVPN: the system proxy could not be turned off" in run.text())
    }

    @Test
    fun `without the flag the command line is left to the app`() {
        // The in check compares whole arguments, so --recover does not match --recover-proxy and
        // false comes back.
        assertFalse(DesktopProxyRecovery.handleCommandLine(arrayOf("brivofen://signin?code=abc", "--recover")))
    }

    private fun recover(env: Map<String, String>): Program {
        val run = Program(home, "--recover-proxy", env = env)
        assertTrue(run.process.waitFor(30, TimeUnit.SECONDS))
        assertEquals(0, run.process.exitValue())
        return run
    }

    private fun gsettings(vararg args: String): String {
        val process = ProcessBuilder(listOf("gsettings") + args).apply { environment().putAll(gsettingsEnv) }.start()
        assertEquals(0, process.waitFor())
        return process.inputStream.bufferedReader().readText().trim()
    }
}
