package com.brivofen.util

import java.io.File

/** Where the app keeps its own files: the per-OS app data folder under the user's home. */
object DesktopAppPaths {
    private const val APP_FOLDER = "VaultVPN"

    /** Created when first used; holds the instance lock, the hand-off socket and the logs. */
    val dataDir: File
        get() {
            val home = File(System.getProperty("user.home"))
            val dir = when {
                DesktopOs.isWindows() -> File(home, "AppData/Roaming/$APP_FOLDER")
                DesktopOs.isMac() -> File(home, "Library/Application Support/$APP_FOLDER")
                else -> File(home, ".local/share/${APP_FOLDER.lowercase()}")
            }
            dir.mkdirs()
            return dir
        }

    val instanceLockFile: File
        get() = File(dataDir, "instance.lock")
}
