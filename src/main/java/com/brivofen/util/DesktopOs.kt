package com.brivofen.util

/** Which desktop OS this is, read from `os.name` on every call. */
object DesktopOs {
    private fun osName(): String = System.getProperty("os.name").orEmpty().lowercase()

    fun isWindows(): Boolean = osName().startsWith("windows")

    fun isMac(): Boolean = osName().startsWith("mac")
}
