package com.brivofen.data.diagnostics

import com.brivofen.util.DesktopAppPaths
import java.io.File
import java.time.Instant

/** Crash records, appended to a file in the data directory. */
object DiagnosticLog {
    private const val CRASH_FILE_NAME = "crashes.log"

    /** Never throws: a crash that cannot be recorded is still logged by the caller. */
    @Synchronized
    fun recordCrash(threadName: String, throwable: Throwable) {
        runCatching {
            File(DesktopAppPaths.dataDir, CRASH_FILE_NAME).appendText(
                "--- ${Instant.now()} thread \"$threadName\"\n${throwable.stackTraceToString()}\n",
            )
        }
    }
}
