/*
 * Adds a tray icon with two items beside the main window: one sets the shown phase through
 * DesktopMainWindow.show, the other calls onQuit, which the app passes as exitApplication.
 */
package com.brivofen.ui.platform.menubar

import androidx.compose.runtime.Composable
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Tray
import androidx.compose.ui.window.isTraySupported
import com.brivofen.ui.platform.DesktopMainWindow
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.brand_logo
import org.jetbrains.compose.resources.painterResource

/** The tray icon with its menu; nothing where the system has no tray. */
@Composable
fun ApplicationScope.DesktopMenuBarExtra(onQuit: () -> Unit) {
    // With no tray nothing is composed, and closesToBackground is false too, so the close button
    // then exits.
    if (!isTraySupported) return
    Tray(
        icon = painterResource(Res.drawable.brand_logo),
        menu = {
            Item("Open VaultVPN", onClick = DesktopMainWindow::show)
            Item("Quit VaultVPN", onClick = onQuit)
        },
    )
}
