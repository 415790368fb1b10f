package com.brivofen.desktop

import androidx.compose.ui.Alignment
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import com.brivofen.util.DesktopOs
import java.awt.Dimension
import java.awt.GraphicsConfiguration
import java.awt.GraphicsEnvironment
import java.awt.Insets
import java.awt.Rectangle
import java.awt.Toolkit

/**
 * Keeps the main window sized to fit inside the usable desktop area.
 *
 * On Windows the initial size is computed from an estimate of the window chrome;
 * [fit] later uses the real insets of the created window. Other platforms keep
 * their default placement and only get a minimum size.
 */
object DesktopWindowGeometry {
    private const val DEFAULT_WINDOW_WIDTH_DP = 1040
    private const val DEFAULT_WINDOW_HEIGHT_DP = 760
    private const val MIN_WINDOW_WIDTH_DP = 880
    private const val MIN_WINDOW_HEIGHT_DP = 700

    private const val MAC_TITLE_BAR_DP = 32
    /** Estimated Windows caption height and border width. */
    private const val ESTIMATED_CAPTION_DP = 31
    private const val ESTIMATED_BORDER_DP = 8
    private val ESTIMATED_WINDOWS_CHROME = Insets(ESTIMATED_CAPTION_DP, ESTIMATED_BORDER_DP, ESTIMATED_BORDER_DP, ESTIMATED_BORDER_DP)

    fun initialSize(): DpSize {
        val size = if (DesktopOs.isWindows()) {
            // Default frame with estimated chrome is 1040+8+8 = 1056 wide and 728+31+8 = 767 tall,
            // then clamped to the default screen's work area.
            clampToWorkArea(
                frameFor(defaultContent(), chrome = ESTIMATED_WINDOWS_CHROME),
                workArea(configuration = null),
            )
        } else {
            defaultContent()
        }
        return DpSize(size.width.dp, size.height.dp)
    }

    fun initialPosition(): WindowPosition =
        if (DesktopOs.isWindows()) WindowPosition(Alignment.Center) else WindowPosition.PlatformDefault

    /**
     * On Windows, fits the created window to the work area of the monitor it is
     * on and recenters it; elsewhere only the minimum size is applied.
     */
    fun fit(window: ComposeWindow, state: WindowState) {
        // Outside Windows the minimum is the bare content size, with no chrome added.
        if (!DesktopOs.isWindows()) {
            window.minimumSize = minimumContent()
            return
        }
        val area = workArea(window.graphicsConfiguration)
        val chrome = window.insets
        // The minimum is clamped too, so it never exceeds the work area on a small monitor.
        window.minimumSize = clampToWorkArea(frameFor(minimumContent(), chrome), area)
        val fitted = clampToWorkArea(frameFor(defaultContent(), chrome), area)
        state.size = DpSize(fitted.width.dp, fitted.height.dp)
        state.position = WindowPosition(Alignment.Center)
    }

    private fun defaultContent(): Dimension =
        if (DesktopOs.isWindows()) {
            // Windows content height subtracts MAC_TITLE_BAR_DP (760 - 32 = 728). frameFor adds
            // the chrome back on top of this.
            Dimension(DEFAULT_WINDOW_WIDTH_DP, DEFAULT_WINDOW_HEIGHT_DP - MAC_TITLE_BAR_DP)
        } else {
            Dimension(DEFAULT_WINDOW_WIDTH_DP, DEFAULT_WINDOW_HEIGHT_DP)
        }

    private fun minimumContent(): Dimension =
        if (DesktopOs.isWindows()) {
            Dimension(MIN_WINDOW_WIDTH_DP, MIN_WINDOW_HEIGHT_DP - MAC_TITLE_BAR_DP)
        } else {
            Dimension(MIN_WINDOW_WIDTH_DP, MIN_WINDOW_HEIGHT_DP)
        }

    private fun frameFor(content: Dimension, chrome: Insets): Dimension =
        Dimension(
            content.width + chrome.left + chrome.right,
            content.height + chrome.top + chrome.bottom,
        )

    private fun clampToWorkArea(size: Dimension, workArea: Rectangle?): Dimension {
        // A null or empty work area leaves the size unclamped.
        if (workArea == null || workArea.isEmpty) return size
        return Dimension(
            size.width.coerceAtMost(workArea.width),
            size.height.coerceAtMost(workArea.height),
        )
    }

    /**
     * Any failure, such as HeadlessException, yields null, which disables clamping.
     */
    private fun workArea(configuration: GraphicsConfiguration?): Rectangle? = runCatching {
        val gc = configuration
            ?: GraphicsEnvironment
                .getLocalGraphicsEnvironment()
                .defaultScreenDevice
                .defaultConfiguration
        val bounds = gc.bounds
        val excluded = Toolkit.getDefaultToolkit().getScreenInsets(gc)
        // Screen bounds minus insets such as a taskbar. A 1920x1080 screen with a 40-pixel bottom
        // inset gives 1920x1040 at the same origin.
        Rectangle(
            bounds.x + excluded.left,
            bounds.y + excluded.top,
            bounds.width - excluded.left - excluded.right,
            bounds.height - excluded.top - excluded.bottom,
        )
    }.getOrNull()
}
