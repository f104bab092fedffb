/*
 * Checks what outlives a stop and fresh start of the persistent service: its fixed port and
 * certificate, remembered phone credentials, and the folders shared with a remembered device. A
 * further test covers the UDP discovery socket. Consecutive persistent blocks work over the same
 * saved state, so a value produced in one block is checked in the next.
 */
package com.calnevan.desktop

import com.calnevan.desktop.ServiceTestClient.request
import java.net.BindException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.nio.file.Files
import java.nio.file.Path
import java.util.prefs.Preferences
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

/** Each block runs its own persistent service on the fixed port and closes it, like a restart. */
class PersistentServiceTest {
    private fun <T> persistent(block: (PairingService) -> T): T = PairingService("127.0.0.1", persistent = true).use(block)

    private fun remember(service: PairingService, session: String, guid: String) =
        request(service, "POST", "/remember", session, mapOf("guid" to guid))

    @Test fun `the Devices page saves the host for the reconnect, which finds the same persistent service`() {
        // DesktopService.start is a suspend call, hence runBlocking; use closes the service, and
        // only its fingerprint leaves the block for the check after it.
        val fingerprint = runBlocking { DesktopService.start(".", "127.0.0.1") }.use { service ->
            assertEquals("127.0.0.1", Preferences.userRoot().node("com/calnevan/connection").get("host", null))
            assertEquals(47833, service.port)
            service.fingerprint
        }
        // What the auto-reconnect builds from the saved host: same port, same certificate the phone pinned.
        persistent { assertEquals(47833 to fingerprint, it.port to it.fingerprint) }
    }

    @Test fun `a remembered phone's credential works after a restart until the phone is forgotten`() {
        val credential = persistent { service ->
            val session = ServiceTestClient.pair(service)
            // A guid of ../phone is refused with 401, while phone-8 below is accepted and becomes
            // the device's id.
            assertEquals(401, remember(service, session, "../phone").status)
            remember(service, session, "phone-8").json()["credential"].asString
        }
        persistent { service ->
            assertEquals(ConnectedDevice("phone-8", "Test phone", Long.MAX_VALUE), service.state.devices().single { it.id == "phone-8" })
            assertEquals("connected", request(service, "GET", "/status", credential).json()["status"].asString)
            assertEquals("forgotten", request(service, "POST", "/forget", credential).json()["status"].asString)
            assertEquals(401, request(service, "GET", "/status", credential).status)
        }
        // A third start shows that forgetting was saved, not just applied in memory.
        persistent { service ->
            assertEquals(401, request(service, "GET", "/status", credential).status)
            assertTrue(service.state.devices().none { it.id == "phone-8" })
        }
    }

    @Test fun `folders shared with a device follow it to its remembered id and survive a restart`(@TempDir dir: Path) {
        val shared = Files.createDirectory(dir.resolve("shared")).toRealPath()
        val unticked = Files.createDirectory(dir.resolve("hidden")).toRealPath()
        val credential = persistent { service ->
            val session = ServiceTestClient.pair(service)
            val folders = service.deviceFolders!!
            // Folders are added under the session's current device id; remembering below moves
            // them to phone-7.
            val id = service.state.deviceId(session)!!
            folders.add(id, shared)
            folders.add(id, unticked)
            // Unticks the hidden folder by looking up its key among the entries, so it stays
            // stored but disabled.
            folders.enable(id, folders.entries(id).single { it.path == unticked.toString() }.key, false)
            remember(service, session, "phone-7").json()["credential"].asString
        }
        // The finally revokes phone-7 so the saved state does not carry it into later runs, even
        // when an assertion fails.
        persistent { service ->
            try {
                // Both folders come back with their enabled flags, in this order, under the
                // remembered id.
                assertEquals(listOf(unticked.toString() to false, shared.toString() to true), service.deviceFolders!!.entries("phone-7").map { it.path to it.enabled })
                val listed = request(service, "POST", "/files/list", credential, mapOf("path" to "")).json()["entries"].asJsonArray
                // The root listing holds only the enabled folder, named by its full real path.
                assertEquals(listOf(shared.toString()), listed.map { it.asJsonObject["name"].asString })
            } finally { service.revokeDevice("phone-7") }
        }
    }

    // Discovery answers site-local senders only, so over loopback it must stay silent; it holds
    // UDP 47834 exactly while the persistent service runs.
    @Test fun `discovery holds UDP 47834 while the service runs and does not answer a loopback probe`() {
        val loopback = InetAddress.getByName("127.0.0.1")
        persistent { service ->
            DatagramSocket(InetSocketAddress(loopback, 0)).use { probe ->
                probe.soTimeout = 500
                // The probe names this very service's fingerprint, so a missing reply cannot be
                // put down to a mismatched one.
                val text = "SMF_DISCOVER_V1:${service.fingerprint}".toByteArray()
                probe.send(DatagramPacket(text, text.size, loopback, 47834))
                // Receiving waits at most the 500 ms set above; a timeout is the expected outcome.
                assertThrows<SocketTimeoutException> { probe.receive(DatagramPacket(ByteArray(128), 128)) }
            }
            // While the service runs, a second bind to 47834 on loopback fails.
            assertThrows<BindException> { DatagramSocket(InetSocketAddress(loopback, 47834)).close() }
        }
        // Binding succeeds once the service is closed, showing the port was released.
        DatagramSocket(InetSocketAddress(loopback, 47834)).close()
    }
}
