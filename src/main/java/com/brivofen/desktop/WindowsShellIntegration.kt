/*
 * On Windows only, this code points native library loading at the packaged resources directory and
 * registers the brivofen URL protocol for the packaged executable. Pinning only fills path
 * properties that are still unset, so it takes effect only if it runs before those properties are
 * read. Protocol registration runs off the caller's thread, and a failure only logs a warning.
 */
package com.brivofen.desktop

import com.brivofen.ui.platform.DesktopPackaging
import com.brivofen.ui.util.UiLog
import com.brivofen.util.DesktopOs
import com.brivofen.util.windows.WindowsSystem
import java.io.File

object WindowsShellIntegration {
    private const val SQLITE_LIBRARY = "sqliteJni"
    private const val SQLITE_PATH_PROPERTY = "androidx.sqlite.driver.bundled.path"
    private const val JNA_LIBRARY = "jnidispatch"
    private const val JNA_BOOT_PATH_PROPERTY = "jna.boot.library.path"
    private const val PROTOCOL_DISPLAY_NAME = "VaultVPN"

    /**
     * Pins JNA/SQLite to the copies bundled in the packaged resources directory,
     * unless their path properties are already set.
     */
    fun pinBundledNativeLibraries() {
        if (!DesktopOs.isWindows()) return
        // A null resources directory, or one that is not a directory, leaves both properties
        // untouched.
        DesktopPackaging.resourcesDir
            ?.takeIf { it.isDirectory }
            ?.let { dir ->
                pinIfBundled(dir, SQLITE_LIBRARY, SQLITE_PATH_PROPERTY)
                pinIfBundled(dir, JNA_LIBRARY, JNA_BOOT_PATH_PROPERTY)
            }
    }

    /**
     * Points `brivofen://` at this executable so browser sign-in can return to the app.
     */
    fun registerUrlProtocol() {
        if (!DesktopOs.isWindows()) return
        // Nothing is registered unless the app path exists as a file.
        val exe = DesktopPackaging.appPath?.takeIf { it.isFile } ?: return
        val executablePath = exe.path ?: return
        // Registration runs on a background daemon thread.
        Thread(
            {
                val ok =
                    WindowsSystem.registerUrlProtocol(
                        "brivofen",
                        PROTOCOL_DISPLAY_NAME,
                        executablePath,
                    )
                if (!ok) {
                    UiLog.w("VaultVPN: brivofen:// is not registered — browser sign-in cannot return to the app")
                }
            },
            "vaultvpn-url-protocol",
        ).apply { isDaemon = true }.start()
    }

    private fun pinIfBundled(directory: File, library: String, property: String) {
        // A property that is already set always wins and is never overwritten.
        if (System.getProperty(property) != null) return
        // On Windows, mapLibraryName turns "jnidispatch" into "jnidispatch.dll". The property
        // receives the directory, not the file path.
        val candidate = File(directory, System.mapLibraryName(library))
        if (candidate.isFile) {
            System.setProperty(property, directory.absolutePath)
        }
    }
}
