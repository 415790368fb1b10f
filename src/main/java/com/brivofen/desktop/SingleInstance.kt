package com.brivofen.desktop

import com.brivofen.ui.util.UiLog
import com.brivofen.util.DesktopAppPaths
import com.brivofen.util.DesktopOs

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.Channels
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.StandardOpenOption

object SingleInstance {
    /** Name of the hand-off socket inside the data directory. */
    private const val SOCKET_FILE_NAME: String = "instance.sock"

    /** First line of every hand-off; anything else is ignored. */
    private const val PROTOCOL_HEADER: String = "vaultvpn-handoff/1"

    /** macOS bundle identifier of this app, for `open -b`. */
    private const val BUNDLE_ID: String = "com.vaultvpn.desktop"

    /** Absolute path to the macOS `open` tool. */
    private const val OPEN_BINARY: String = "/usr/bin/open"

    /** Largest hand-off payload accepted. */
    private const val MAX_HANDOFF_BYTES: Int = 16 * 1024

    /** How many accept failures in a row are tolerated before the loop gives up. */
    private const val MAX_ACCEPT_FAILURES: Int = 20

    // Retained for the JVM's lifetime — a GC'd lock would silently release ownership.
    private var channel: FileChannel? = null
    private var lock: FileLock? = null
    private var server: ServerSocketChannel? = null

    /** `false` means another VaultVPN holds this data directory and this launch must exit. */
    fun acquire(): Boolean = runCatching {
        val file = DesktopAppPaths.instanceLockFile
        val opened = FileChannel.open(file.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE)
        // tryLock returns null when another process holds the lock. The OS releases it when this
        // process ends, even after a crash.
        val held = opened.tryLock()
        if (held == null) {
            opened.close()
        } else {
            channel = opened
            lock = held
        }
        channel != null && lock != null
    }.getOrElse { error ->
        UiLog.w("VaultVPN: single-instance locking is unavailable (${error.message}); starting without it")
        // Any locking error is treated as owning the directory, so a locking error never blocks
        // startup.
        true
    }

    /**
     * Lets later launches hand their URLs over. Call only after [acquire] returned `true`: the
     * existing socket file is deleted first, so calling it from a second instance would cut off the
     * running one.
     */
    fun listen(onHandOff: (List<String>) -> Unit) {
        runCatching {
            val socketFile = socketFile().toPath()
            // A crash leaves the previous socket behind; nothing listens on it, so it must not
            // block binding.
            Files.deleteIfExists(socketFile)
            val bound = ServerSocketChannel.open(StandardProtocolFamily.UNIX)
            bound.bind(UnixDomainSocketAddress.of(socketFile))
            server = bound
            // A daemon thread, so waiting for hand-offs never keeps the JVM alive after the UI
            // exits.
            Thread({ acceptLoop(onHandOff) }, "vaultvpn-instance-handoff").apply {
                isDaemon = true
            }.start()
        }.onFailure { error ->
            UiLog.w("VaultVPN: cannot accept hand-offs from later launches (${error.message})")
        }
    }

    /** Delivers the launch arguments to the running instance. Returns `false` when nobody answered. */
    fun handOff(arguments: List<String>): Boolean = runCatching {
        SocketChannel.open(StandardProtocolFamily.UNIX).use { socket ->
            socket.connect(UnixDomainSocketAddress.of(socketFile().toPath()))
            // For arguments [a, b] the frame is "vaultvpn-handoff/1\na\nb\n". An empty list sends
            // only the header line.
            val message = (listOf(PROTOCOL_HEADER) + arguments).joinToString(separator = "\n", postfix = "\n")
            val frame = ByteBuffer.wrap(message.toByteArray(StandardCharsets.UTF_8))
            // A single write may send only part of the buffer, so the loop repeats until all of it
            // is sent.
            while (frame.hasRemaining()) socket.write(frame)
            // EOF, not a newline convention, is what tells the receiver the frame is complete.
            socket.shutdownOutput()
        }
        true
    }.getOrElse { error ->
        UiLog.w("VaultVPN: could not reach the running instance (${error.message})")
        false
    }

    /** macOS only: asks the system to bring the app with [BUNDLE_ID] to the front. */
    fun activateMacBundle() {
        if (!DesktopOs.isMac()) return
        runCatching { ProcessBuilder(OPEN_BINARY, "-b", BUNDLE_ID).start() }.onFailure { error ->
            UiLog.w("VaultVPN: could not activate the running instance (${error.message})")
        }
    }

    private fun acceptLoop(onHandOff: (List<String>) -> Unit) {
        val bound = server ?: return
        var consecutiveFailures = 0
        // With the 100 ms delay, 20 consecutive failures mean at least 2 s of sleeping before the
        // loop gives up.
        while (bound.isOpen && consecutiveFailures < MAX_ACCEPT_FAILURES) {
            runCatching {
                val client = bound.accept()
                // One thread per client: reading a misbehaving peer must never stall the next one.
                Thread({ serve(client, onHandOff) }, "vaultvpn-instance-client").apply {
                    isDaemon = true
                }.start()
            }.onSuccess {
                // The count resets on success, so only an unbroken run of failures ends the loop.
                consecutiveFailures = 0
            }.onFailure { error ->
                if (!bound.isOpen) return // clean shutdown, not a failure
                consecutiveFailures++
                UiLog.w("VaultVPN: accepting a hand-off failed (${error.message})")
                // Bounded, so a socket that keeps erroring cannot turn into a silent busy-loop.
                Thread.sleep(ACCEPT_RETRY_DELAY_MS)
            }
        }
        // The server is still open here only when the failure limit was hit. Closing it and
        // removing the file makes later handOff calls fail and return false.
        if (bound.isOpen) {
            UiLog.w(
                "VaultVPN: giving up on hand-offs after $consecutiveFailures failures; " +
                    "later launches will not reach this one",
            )
            runCatching { bound.close() }
            runCatching { Files.deleteIfExists(socketFile().toPath()) }
        }
    }

    private fun serve(client: SocketChannel, onHandOff: (List<String>) -> Unit) {
        val lines = runCatching {
            // use closes the client once it has been read, before onHandOff runs.
            val payload = client.use(::readBounded)
            // "h\na\n".lines() gives [h, a, ""]. The trailing empty entry is dropped by the
            // isNotBlank filter below.
            payload.toString(StandardCharsets.UTF_8).lines()
        }.getOrElse { error ->
            UiLog.w("VaultVPN: dropped an unreadable hand-off (${error.message})")
            return
        }
        // A payload without the exact header, including an empty one, is dropped without logging.
        if (lines.firstOrNull() != PROTOCOL_HEADER) return
        runCatching { onHandOff(lines.drop(1).filter(String::isNotBlank)) }.onFailure { error ->
            UiLog.w("VaultVPN: a hand-off could not be applied (${error.message})")
        }
    }

    /** Reads until EOF, but never more than [MAX_HANDOFF_BYTES]; a larger payload is rejected. */
    private fun readBounded(client: SocketChannel): ByteArray {
        val input: InputStream = Channels.newInputStream(client)
        // Asking for one byte past the limit tells an exact 16384-byte payload apart from a larger
        // one. A payload that ends earlier returns fewer bytes.
        val bytes = input.readNBytes(MAX_HANDOFF_BYTES + 1)
        if (bytes.size > MAX_HANDOFF_BYTES) {
            throw IOException("hand-off larger than $MAX_HANDOFF_BYTES bytes")
        }
        return bytes
    }

    private fun socketFile(): File = File(DesktopAppPaths.dataDir, SOCKET_FILE_NAME)

    private const val ACCEPT_RETRY_DELAY_MS: Long = 100
}
