package com.brivofen.ui.platform.tunnel

import com.brivofen.ui.util.UiLog
import com.brivofen.util.DesktopOs
import com.brivofen.util.windows.WindowsSystem

/** The `--recover-proxy` command line: turns the system proxy off, for when a tunnel left it on. */
object DesktopProxyRecovery {
    private const val RECOVER_FLAG = "--recover-proxy"
    private const val NETWORKSETUP = "/usr/sbin/networksetup"
    private val MAC_PROXY_OFF_OPTIONS = listOf("-setwebproxystate", "-setsecurewebproxystate", "-setsocksfirewallproxystate")

    /** False unless [args] hold the recovery flag; otherwise the proxy is turned off and the outcome printed. */
    fun handleCommandLine(args: Array<String>): Boolean {
        if (RECOVER_FLAG !in args) return false
        val recovered = when {
            DesktopOs.isWindows() -> WindowsSystem.disableInternetProxy()
            DesktopOs.isMac() -> disableMacProxies()
            else -> run("gsettings", "set", "org.gnome.system.proxy", "mode", "none")
        }
        println(if (recovered) "VaultVPN: system proxy turned off" else "VaultVPN: the system proxy could not be turned off")
        return true
    }

    private fun disableMacProxies(): Boolean {
        val listing = output(NETWORKSETUP, "-listallnetworkservices") ?: return false
        // The first line is a note; a disabled service is listed with a leading '*'.
        val services = listing.lines().drop(1).filter(String::isNotBlank).map { it.removePrefix("*") }
        val results = services.flatMap { service ->
            MAC_PROXY_OFF_OPTIONS.map { option -> run(NETWORKSETUP, option, service, "off") }
        }
        return results.all { it }
    }

    private fun run(vararg command: String): Boolean = output(*command) != null

    /** The command's output, or null when it could not run or failed. */
    private fun output(vararg command: String): String? = runCatching {
        val process = ProcessBuilder(*command).redirectErrorStream(true).start()
        val text = process.inputStream.bufferedReader().readText()
        check(process.waitFor() == 0) { "exit status ${process.exitValue()}: ${text.trim()}" }
        text
    }.onFailure { error ->
        UiLog.w("VaultVPN: ${command.joinToString(" ")} failed (${error.message})")
    }.getOrNull()
}
