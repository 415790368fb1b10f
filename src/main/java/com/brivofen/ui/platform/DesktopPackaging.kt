package com.brivofen.ui.platform

import java.io.File

/** Where the packaged app lives; null when the app is not run from a package. */
object DesktopPackaging {
    val resourcesDir: File?
        get() = System.getProperty("compose.application.resources.dir")?.let(::File)

    val appPath: File?
        get() = System.getProperty("jpackage.app-path")?.let(::File)
}
