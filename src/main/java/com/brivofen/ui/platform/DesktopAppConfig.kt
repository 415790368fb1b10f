package com.brivofen.ui.platform

import java.util.Properties

/** Build facts shipped in [RESOURCE]; the version is filled in from the pom when the resources are built. */
class DesktopAppConfig {
    private val properties = Properties().apply {
        DesktopAppConfig::class.java.getResourceAsStream(RESOURCE).use(::load)
    }

    val versionName: String = properties.getProperty("versionName")

    val environment: String = properties.getProperty("environment")

    private companion object {
        const val RESOURCE = "/vaultvpn-desktop.properties"
    }
}
