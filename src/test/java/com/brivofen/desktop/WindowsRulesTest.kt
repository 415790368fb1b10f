/*
 * Checks Windows-only startup rules on any OS by setting os.name, which DesktopOs reads on every
 * call. restore puts the real os.name back and clears the three properties the tests may set, so
 * no setting carries into the next test.
 */
package com.brivofen.desktop

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import java.io.File
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

/** The first commit's Windows rules that run anywhere, with os.name reading as Windows where a test says so. */
class WindowsRulesTest {
    private val osName = System.getProperty("os.name")
    private val properties = listOf("compose.application.resources.dir", "jna.boot.library.path", "androidx.sqlite.driver.bundled.path")

    @AfterTest
    fun restore() {
        System.setProperty("os.name", osName)
        properties.forEach(System::clearProperty)
    }

    @Test
    fun `bundled native libraries are pinned on Windows only, and never over a set path`() {
        val resources = newHome()
        // Empty files with the platform's library file names make the folder look as if it holds
        // the bundled native libraries.
        File(resources, System.mapLibraryName("jnidispatch")).createNewFile()
        File(resources, System.mapLibraryName("sqliteJni")).createNewFile()
        System.setProperty("compose.application.resources.dir", resources.path)
        System.setProperty("androidx.sqlite.driver.bundled.path", "/set/before")

        // Under the real OS name nothing is pinned.
        WindowsShellIntegration.pinBundledNativeLibraries()
        assertNull(System.getProperty("jna.boot.library.path"))

        System.setProperty("os.name", "Windows 11")
        // The OS now reads as Windows, but the resources folder does not exist, so the JNA path
        // stays unset.
        System.setProperty("compose.application.resources.dir", File(resources, "missing").path)
        WindowsShellIntegration.pinBundledNativeLibraries()
        assertNull(System.getProperty("jna.boot.library.path"))

        System.setProperty("compose.application.resources.dir", resources.path)
        WindowsShellIntegration.pinBundledNativeLibraries()
        // With an existing folder the JNA path is set to it, while the sqlite path that was
        // already set is kept.
        assertEquals(resources.absolutePath, System.getProperty("jna.boot.library.path"))
        assertEquals("/set/before", System.getProperty("androidx.sqlite.driver.bundled.path"))
    }

    @Test
    fun `the first Windows frame is the default content plus estimated chrome`() {
        // Elsewhere it is the bare content; this call also starts AWT under the real OS name.
        assertEquals(DpSize(1040.dp, 760.dp), DesktopWindowGeometry.initialSize())
        System.setProperty("os.name", "Windows 11")
        // Compared with the bare content, the Windows size is 16 dp wider and 7 dp taller: 1040+16
        // is 1056 and 760+7 is 767.
        assertEquals(DpSize(1056.dp, 767.dp), DesktopWindowGeometry.initialSize())
    }
}
