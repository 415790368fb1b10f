package com.brivofen.ui.platform

import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.window.isTraySupported
import com.brivofen.util.DesktopOs
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.awt.Desktop
import java.awt.EventQueue
import java.awt.desktop.AppReopenedListener

/** Whether the main window is shown, and the one window it is attached to. Callable from any thread. */
object DesktopMainWindow {
    enum class Phase { Shown, Hidden }

    private val mutablePhase = MutableStateFlow(Phase.Shown)
    val phase: StateFlow<Phase> = mutablePhase.asStateFlow()

    @Volatile
    private var attached: ComposeWindow? = null

    /** Closing only hides the window when the tray offers a way back to it. */
    val closesToBackground: Boolean
        get() = isTraySupported

    fun requestClose() {
        mutablePhase.value = Phase.Hidden
    }

    fun show() {
        mutablePhase.value = Phase.Shown
        EventQueue.invokeLater {
            attached?.apply {
                toFront()
                requestFocus()
            }
        }
    }

    fun attach(window: ComposeWindow) {
        attached = window
    }

    fun detach(window: ComposeWindow) {
        if (attached === window) attached = null
    }

    /** Ctrl+W (Cmd+W on macOS) closes to background; true when the event was used. */
    fun onWindowKeyEvent(event: KeyEvent): Boolean {
        val shortcut = if (DesktopOs.isMac()) event.isMetaPressed else event.isCtrlPressed
        if (event.type != KeyEventType.KeyDown || event.key != Key.W || !shortcut || !closesToBackground) return false
        requestClose()
        return true
    }

    /** macOS Dock clicks on a running app show the window; a no-op where the event is unsupported. */
    fun installReopenHandler() {
        if (!Desktop.isDesktopSupported()) return
        val desktop = Desktop.getDesktop()
        if (desktop.isSupported(Desktop.Action.APP_EVENT_REOPENED)) {
            desktop.addAppEventListener(AppReopenedListener { show() })
        }
    }
}
