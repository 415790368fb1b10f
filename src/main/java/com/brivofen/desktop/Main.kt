package com.brivofen.desktop

import androidx.compose.ui.window.application

import com.brivofen.data.diagnostics.DiagnosticLog
import com.brivofen.ui.DesktopDeepLinks
import com.brivofen.ui.di.DesktopUiGraph
import com.brivofen.ui.platform.DesktopAppConfig
import com.brivofen.ui.platform.DesktopMainWindow
import com.brivofen.ui.platform.tunnel.DesktopProxyRecovery
import com.brivofen.ui.util.UiLog
import com.brivofen.util.DesktopLogFile
import com.brivofen.util.DesktopOs

import java.io.PrintStream

import kotlin.system.exitProcess

/** Application name, also given to macOS for the menu bar. */
private const val WINDOW_TITLE = "VaultVPN"

/** Exit status when another instance already owns the data directory. */
private const val EXIT_ALREADY_RUNNING = 1

/** System property whose value is recorded at the top of the log file. */
private const val DEBUG_PROPERTY = "vaultvpn.debug"

/**
 * Desktop entry point.
 *
 * Proxy recovery command lines are handled first, before the log, the UI and the second-instance
 * guard, so recovering a proxy still works while the normal app is running.
 */
fun main(args: Array<String>) {
    // The app name is set first, before any later step can start the macOS AWT toolkit.
    if (DesktopOs.isMac()) {
        // Name the app in the macOS menu bar.
        System.setProperty("apple.awt.application.name", WINDOW_TITLE)
    }
    // Pin the bundled native libraries before anything below loads one.
    WindowsShellIntegration.pinBundledNativeLibraries()
    if (DesktopProxyRecovery.handleCommandLine(args)) {
        // A proxy recovery run does its work and exits.
        exitProcess(0)
    }

    // Deep links the app was launched with.
    val launchUrls = args.filter(DesktopDeepLinks::isLaunchUrl)

    // Only one instance may own the data directory. A duplicate launch hands its URLs over and
    // exits.
    if (!SingleInstance.acquire()) {
        UiLog.w("VaultVPN is already running for this data directory; handing over to it and exiting")
        // The result of handOff is not checked: this launch exits with EXIT_ALREADY_RUNNING
        // whether or not the running instance received the URLs.
        SingleInstance.handOff(launchUrls)
        // This runs even when handOff failed, so a launch with no URLs still brings the running
        // instance forward.
        SingleInstance.activateMacBundle()
        exitProcess(EXIT_ALREADY_RUNNING)
    }

    // Captured before the file log is installed, as the crash handler's console fallback.
    val consoleErr = System.err

    // Begin the on-disk log before anything else logs.
    installFileLog()
    // Route any otherwise-unlogged exception through UiLog before the UI starts.
    installUncaughtExceptionLogging(consoleErr)

    // A later launch may hand its URLs over to this instance: handle them and raise the window so
    // the result is seen.
    SingleInstance.listen { urls ->
        urls.filter(DesktopDeepLinks::isLaunchUrl).forEach(DesktopDeepLinks::handleIncomingUrl)
        // This callback runs on a "vaultvpn-instance-client" thread, one per hand-off, so two
        // hand-offs can run it at the same time.
        DesktopMainWindow.show()
    }
    // Then handle whatever URLs the system started us with.
    launchUrls.forEach(DesktopDeepLinks::handleIncomingUrl)
    // Register this binary as the handler for the app's URL scheme.
    WindowsShellIntegration.registerUrlProtocol()
    // Build the dependency graph before entering the UI.
    DesktopUiGraph.bootstrap()
    // A Dock icon click on a running-but-hidden app must reopen the main window.
    DesktopMainWindow.installReopenHandler()

    application {
        BrivoFen()
    }
}

/**
 * Begins the on-disk log and records the version, environment and debug flag as the run's first
 * lines, so a crash report is self-identifying.
 */
private fun installFileLog() {
    // The config is read here only for its version and environment, which go into the log header
    // lines.
    val config = DesktopAppConfig()
    DesktopLogFile.install(
        listOf(
            "VaultVPN ${config.versionName} (env ${config.environment})",
            "$DEBUG_PROPERTY: ${System.getProperty(DEBUG_PROPERTY) ?: "unset"}",
        ),
    )
    // install can leave the file log inactive, and then no path is logged.
    if (DesktopLogFile.isActive()) {
        UiLog.d("VaultVPN: log file: ${DesktopLogFile.currentLogFile.absolutePath}")
    }
}

/**
 * Installs a JVM-wide default handler that records any uncaught exception and forwards it to
 * [UiLog]. Installed only if the process hasn't already set one, so another handler is never
 * replaced.
 *
 * If UiLog itself fails, the report is written to [consoleErr] instead.
 */
private fun installUncaughtExceptionLogging(consoleErr: PrintStream) {
    // A handler installed earlier in the process takes precedence, and this one is not added.
    if (Thread.getDefaultUncaughtExceptionHandler() != null) return
    Thread.setDefaultUncaughtExceptionHandler { t, throwable ->
        // Recorded for diagnostics before anything is logged.
        DiagnosticLog.recordCrash(t.name, throwable)
        // UiLog failing inside the handler must not throw out of it, or the report would be lost.
        runCatching {
            UiLog.e(throwable, "Uncaught exception in thread \"${t.name}\"")
        }.onFailure {
            consoleErr.print("Exception in thread \"${t.name}\" ")
            throwable.printStackTrace(consoleErr)
        }
    }
}
