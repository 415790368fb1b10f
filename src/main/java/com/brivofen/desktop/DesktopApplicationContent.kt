/*
 * Composes the app: window geometry starts from DesktopWindowGeometry, visibility follows
 * DesktopMainWindow.phase (hidden only in Hidden), and once created the window is refitted to its
 * monitor and registered with DesktopMainWindow while composed.
 */
package com.brivofen.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.rememberWindowState
import com.brivofen.ui.DesktopAppRoot
import com.brivofen.ui.platform.DesktopMainWindow
import com.brivofen.ui.platform.menubar.DesktopMenuBarExtra
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.brand_logo
import com.brivofen.ui.util.UiLog
import org.jetbrains.compose.resources.painterResource

internal val desktopApplicationContent: @Composable ApplicationScope.() -> Unit = {
    val initialSize = DesktopWindowGeometry.initialSize()
    val windowState = rememberWindowState(
        position = DesktopWindowGeometry.initialPosition(),
        size = initialSize,
    )
    val phase by DesktopMainWindow.phase.collectAsState()
    DesktopMenuBarExtra(this::exitApplication)
    val visible = phase != DesktopMainWindow.Phase.Hidden
    val windowIcon = painterResource(Res.drawable.brand_logo)
    Window(
        onCloseRequest = {
            if (DesktopMainWindow.closesToBackground) {
                // Closing to background leaves the app running; the menu bar extra still holds
                // exitApplication as a way to quit.
                DesktopMainWindow.requestClose()
            } else {
                exitApplication()
            }
        },
        state = windowState,
        visible = visible,
        title = "VaultVPN",
        icon = windowIcon,
        onPreviewKeyEvent = { DesktopMainWindow.onWindowKeyEvent(it) },
    ) {
        LaunchedEffect(Unit) {
            // Runs once after creation, replacing the estimated initial size with one derived from
            // the window's real insets and its monitor's work area.
            DesktopWindowGeometry.fit(window, windowState)
            // Suspends until the next frame, so the renderer is logged only after the window has
            // drawn.
            withFrameNanos { }
            UiLog.d("VaultVPN: renderer ${window.renderApi}")
        }
        // Keyed on window: if the window object changes, the old one is detached before the new
        // one is attached.
        DisposableEffect(window) {
            DesktopMainWindow.attach(window)
            onDispose { DesktopMainWindow.detach(window) }
        }
        DesktopAppRoot(window)
    }
}

/** The whole app: main window and tray, as [desktopApplicationContent] composes them. */
@Composable
fun ApplicationScope.BrivoFen() = desktopApplicationContent()
