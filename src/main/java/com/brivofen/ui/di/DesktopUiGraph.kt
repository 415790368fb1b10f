package com.brivofen.ui.di

import com.brivofen.ui.platform.DesktopAppConfig

/** What the UI reads, built once by [bootstrap] before the UI starts. */
object DesktopUiGraph {
    lateinit var config: DesktopAppConfig
        private set

    fun bootstrap() {
        if (!::config.isInitialized) config = DesktopAppConfig()
    }
}
