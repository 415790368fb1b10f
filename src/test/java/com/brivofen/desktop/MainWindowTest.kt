/*
 * Runs the composed app inside this JVM and drives its window and tray through AWT. Before each
 * test, the phase is reset to shown, System.err is captured so the renderer line can be awaited,
 * and the first showing ComposeWindow is taken as the main window. After each test, quit clicks
 * the tray's Quit item if the app thread is still alive, then restores System.err.
 * Close-to-background and every tray click need a working system tray.
 */
package com.brivofen.desktop

import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.window.application
import com.brivofen.ui.di.DesktopUiGraph
import com.brivofen.ui.platform.DesktopMainWindow
import java.awt.Canvas
import java.awt.Component
import java.awt.Container
import java.awt.Dimension
import java.awt.EventQueue
import java.awt.SystemTray
import java.awt.Window
import java.awt.event.ActionEvent
import java.awt.event.KeyEvent
import java.awt.event.WindowEvent
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlin.concurrent.thread
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/** The app as main() composes it, in this JVM, with the tray host that .ci/run starts. */
class MainWindowTest {
    /**
     * Kept so quit can restore the console after start replaces System.err.
     */
    private val console = System.err
    private val logged = ByteArrayOutputStream()
    private lateinit var app: Thread
    private lateinit var window: ComposeWindow

    @BeforeTest
    fun start() {
        // UiLog prints to System.err, so this buffer receives the renderer line that start waits
        // for.
        System.setErr(PrintStream(logged, true))
        // DesktopAppRoot reads config during composition, and bootstrap does nothing if an earlier
        // test already set it.
        DesktopUiGraph.bootstrap()
        // DesktopMainWindow is an object whose phase outlives a test, so a test that ended hidden
        // would otherwise start with an invisible window.
        DesktopMainWindow.show()
        // With exitProcessOnExit false, exitApplication ends only this thread, and the test JVM
        // keeps running.
        app = thread { application(exitProcessOnExit = false) { BrivoFen() } }
        window = waitFor("the main window") { Window.getWindows().filterIsInstance<ComposeWindow>().firstOrNull { it.isShowing } }
        waitFor("the renderer line") { "VaultVPN: renderer" in logged.toString() }
    }

    @AfterTest
    fun quit() {
        if (app.isAlive) clickTrayItem("Quit VaultVPN")
        app.join(10_000)
        System.setErr(console)
    }

    @Test
    fun `start opens the VaultVPN window at its default and minimum size`() {
        assertEquals("VaultVPN", window.title)
        assertNotNull(window.iconImage)
        // These exact sizes pin DesktopWindowGeometry's default and minimum: 1040x760 and 880x700.
        assertEquals(Dimension(1040, 760), window.size)
        assertEquals(Dimension(880, 700), window.minimumSize)
    }

    @Test
    fun `close button and Ctrl+W hide the window while the app keeps running`() {
        // The closing event goes through onCloseRequest, which calls requestClose when a tray
        // exists instead of exiting.
        EventQueue.invokeAndWait { window.dispatchEvent(WindowEvent(window, WindowEvent.WINDOW_CLOSING)) }
        waitFor("the window to hide") { !window.isVisible }
        assertTrue(app.isAlive)
        DesktopMainWindow.show()
        waitFor("the window to show") { window.isVisible }
        // Walks the component tree one level at a time until a level has no children, then takes
        // the first Canvas as the target for the key event.
        val canvas = generateSequence(listOf<Component>(window)) { level -> level.filterIsInstance<Container>().flatMap { it.components.asList() }.ifEmpty { null } }
            .flatten().first { it is Canvas }
        EventQueue.invokeAndWait {
            // CTRL_DOWN_MASK matches the shortcut only where DesktopOs.isMac is false; on macOS,
            // onWindowKeyEvent checks Meta instead.
            canvas.dispatchEvent(KeyEvent(canvas, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), KeyEvent.CTRL_DOWN_MASK, KeyEvent.VK_W, 'w'))
        }
        waitFor("Ctrl+W to hide the window") { !window.isVisible }
        assertTrue(app.isAlive)
    }

    @Test
    fun `tray menu opens the window and quits the app`() {
        // Hides the window by setting the phase directly, without the close button.
        DesktopMainWindow.requestClose()
        waitFor("the window to hide") { !window.isVisible }
        clickTrayItem("Open VaultVPN")
        waitFor("the window to show") { window.isVisible }
        clickTrayItem("Quit VaultVPN")
        // Quit calls exitApplication, which ends the application loop and with it the app thread.
        waitFor("the app to end") { !app.isAlive }
    }

    private fun clickTrayItem(label: String) {
        // The tray icon appears after composition, so it is polled for; singleOrNull keeps polling
        // while the count of icons is anything but one.
        val menu = waitFor("the tray icon") { SystemTray.getSystemTray().trayIcons.singleOrNull()?.popupMenu }
        val item = (0 until menu.itemCount).map(menu::getItem).single { it.label == label }
        EventQueue.invokeAndWait {
            // Runs each action listener on the event thread with an ACTION_PERFORMED event, which
            // is what a menu click delivers.
            item.actionListeners.forEach { it.actionPerformed(ActionEvent(item, ActionEvent.ACTION_PERFORMED, label)) }
        }
    }
}
