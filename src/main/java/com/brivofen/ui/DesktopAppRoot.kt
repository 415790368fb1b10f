/*
 * Draws the main window's only screen inside a Material theme as a centred column: the brand logo,
 * the app name, the version and environment from DesktopUiGraph.config, and the latest deep link.
 * Because config is read at first composition, DesktopUiGraph.bootstrap must run before the window
 * is composed. The last line follows DesktopDeepLinks.latestLink as Compose state, so a
 * handleIncomingUrl call from any thread recomposes it.
 */
package com.brivofen.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.unit.dp
import com.brivofen.ui.di.DesktopUiGraph
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.brand_logo
import org.jetbrains.compose.resources.painterResource

/** The main window's screen: the brand, this build's version and environment, and the latest deep link. */
@Composable
fun DesktopAppRoot(@Suppress("UNUSED_PARAMETER") window: ComposeWindow) {
    // config is lateinit, so reading it before bootstrap throws
    // UninitializedPropertyAccessException instead of showing defaults.
    val config = DesktopUiGraph.config
    val latestLink by DesktopDeepLinks.latestLink.collectAsState()
    MaterialTheme {
        Surface(Modifier.fillMaxSize()) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
            ) {
                Image(painterResource(Res.drawable.brand_logo), contentDescription = null, Modifier.size(96.dp))
                Text("VaultVPN", style = MaterialTheme.typography.headlineMedium)
                Text("Version ${config.versionName} (${config.environment})")
                Text(latestLink?.let { "Latest link: $it" } ?: "No link received yet")
            }
        }
    }
}
