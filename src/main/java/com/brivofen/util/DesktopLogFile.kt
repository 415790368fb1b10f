package com.brivofen.util

import com.brivofen.ui.util.UiLog
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.io.PrintStream
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/** The run's log file in the data directory: header lines, then all that System.out and System.err print. */
object DesktopLogFile {
    private val FILE_TIME = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")

    private var file: File? = null

    val currentLogFile: File
        get() = checkNotNull(file) { "no log file is installed" }

    fun isActive(): Boolean = file != null

    /** Any failure leaves the log inactive and the console as it was. */
    fun install(headerLines: List<String>) {
        runCatching {
            val target = File(File(DesktopAppPaths.dataDir, "logs"), "vaultvpn-${LocalDateTime.now().format(FILE_TIME)}.log")
            target.parentFile.mkdirs()
            val output = FileOutputStream(target)
            output.write(headerLines.joinToString(separator = "\n", postfix = "\n").toByteArray())
            System.setOut(PrintStream(Tee(System.out, output), true))
            System.setErr(PrintStream(Tee(System.err, output), true))
            file = target
        }.onFailure { error ->
            UiLog.w("VaultVPN: no log file (${error.message})")
        }
    }

    /** Writes to the console and to the log file; both streams share the file, so writes to it are locked. */
    private class Tee(private val console: OutputStream, private val log: OutputStream) : OutputStream() {
        override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)

        override fun write(b: ByteArray, off: Int, len: Int) {
            console.write(b, off, len)
            synchronized(log) { log.write(b, off, len) }
        }

        override fun flush() {
            console.flush()
            synchronized(log) { log.flush() }
        }
    }
}
