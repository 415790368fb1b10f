/*
 * Checks that launches hand deep links to a single running instance: a second process passes its
 * link and exits with status 1, the first logs it, and a hand-off frame carries every link or is
 * dropped without its header. Tests that listen in this JVM point user.home at a temp folder, so
 * the socket sits in that folder's data directory; restoreHome puts the real value back after each
 * test.
 */
package com.brivofen.desktop

import com.brivofen.ui.DesktopDeepLinks
import java.io.File
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.SocketChannel
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class HandOffTest {
    /**
     * Read when the test instance is built, before any test changes user.home.
     */
    private val realHome = System.getProperty("user.home")

    @AfterTest
    fun restoreHome() {
        System.setProperty("user.home", realHome)
    }

    @Test
    fun `a second launch hands its link to the running one and exits 1`() {
        val home = newHome()
        // Of these three arguments, only the brivofen: one is expected to be logged as a deep
        // link.
        val first = Program(home, "--foo", "https://example.com", "brivofen://signin?code=abc")
        try {
            val log = first.logOnceRendered()
            assertTrue("D VaultVPN: deep link brivofen://signin?code=abc" in log)
            assertFalse("deep link --foo" in log || "deep link https" in log)
            // Sharing the home makes the second process find the first one's socket, so it hands
            // off and exits with 1.
            val second = Program(home, "brivofen://signin?code=def").process
            assertTrue(second.waitFor(30, TimeUnit.SECONDS))
            assertEquals(1, second.exitValue())
            // The log is reread until the handed-off link shows up, for up to waitFor's 20
            // seconds.
            waitFor("the handed-off link") { "deep link brivofen://signin?code=def" in first.logOnceRendered() }
        } finally {
            first.process.destroy()
        }
    }

    @Test
    fun `the latest link is the one shown`() {
        DesktopDeepLinks.handleIncomingUrl("brivofen://signin?code=1")
        DesktopDeepLinks.handleIncomingUrl("brivofen://signin?code=2")
        // Each call overwrites the value, so only the second link remains; no history is kept.
        assertEquals("brivofen://signin?code=2", DesktopDeepLinks.latestLink.value)
    }

    @Test
    fun `one frame carries every link`() {
        val received = listenIn(newHome())
        // Both links reach the listener together as one list, in the order given.
        assertTrue(SingleInstance.handOff(listOf("brivofen://a", "brivofen://b")))
        assertEquals(listOf("brivofen://a", "brivofen://b"), received.poll(10, TimeUnit.SECONDS))
    }

    @Test
    fun `a frame without the header is dropped`() {
        val home = newHome()
        val received = listenIn(home)
        SocketChannel.open(StandardProtocolFamily.UNIX).use { socket ->
            socket.connect(UnixDomainSocketAddress.of(dataDir(home).resolve("instance.sock").toPath()))
            // This frame's first line is not the header the listener expects, so nothing is put in
            // the queue within 2 seconds.
            socket.write(ByteBuffer.wrap("vaultvpn-handoff/0\nbrivofen://a\n".toByteArray()))
        }
        assertNull(received.poll(2, TimeUnit.SECONDS))
    }

    private fun listenIn(home: File): LinkedBlockingQueue<List<String>> {
        // DesktopAppPaths reads user.home on each access, so this moves the data directory, and
        // with it the socket, into the temp home.
        System.setProperty("user.home", home.path)
        val received = LinkedBlockingQueue<List<String>>()
        SingleInstance.listen(received::put)
        return received
    }
}
