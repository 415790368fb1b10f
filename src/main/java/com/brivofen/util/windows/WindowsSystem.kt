package com.brivofen.util.windows

import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinReg

/** Windows registry writes of the current user; each returns false on any failure and never throws. */
object WindowsSystem {
    private const val CLASSES_KEY = "Software\\Classes"
    private const val INTERNET_SETTINGS_KEY = "Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings"

    fun registerUrlProtocol(scheme: String, displayName: String, executablePath: String): Boolean = runCatching {
        val schemeKey = "$CLASSES_KEY\\$scheme"
        val commandKey = "$schemeKey\\shell\\open\\command"
        // Creating the command key creates the keys above it too.
        Advapi32Util.registryCreateKey(WinReg.HKEY_CURRENT_USER, commandKey)
        Advapi32Util.registrySetStringValue(WinReg.HKEY_CURRENT_USER, schemeKey, "", "URL:$displayName")
        Advapi32Util.registrySetStringValue(WinReg.HKEY_CURRENT_USER, schemeKey, "URL Protocol", "")
        Advapi32Util.registrySetStringValue(WinReg.HKEY_CURRENT_USER, commandKey, "", "\"$executablePath\" \"%1\"")
        true
    }.getOrDefault(false)

    /** Turns the Internet Settings proxy off. */
    fun disableInternetProxy(): Boolean = runCatching {
        Advapi32Util.registrySetIntValue(WinReg.HKEY_CURRENT_USER, INTERNET_SETTINGS_KEY, "ProxyEnable", 0)
        true
    }.getOrDefault(false)
}
