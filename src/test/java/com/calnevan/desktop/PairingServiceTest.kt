/*
 * Exercises pairing against a live service bound to loopback: invites and the QR that carries
 * them, the /pair then /poll handshake with approval on the PC, the device list and revocation,
 * single-use invites, and the request limit for peers without a session. Each test gets its own
 * service from withService, which closes it afterwards, and talks to it through ServiceTestClient
 * as a phone would.
 */
package com.calnevan.desktop

import com.calnevan.desktop.ServiceTestClient.request
import com.google.gson.JsonParser
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.EncodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PairingServiceTest {
    private fun withService(block: (PairingService) -> Unit) = PairingService("127.0.0.1").use(block)

    /**
     * Every pairing attempt here uses the name Pixel, which the pending-device and device-list
     * checks expect back.
     */
    private fun pair(service: PairingService, token: String) = request(service, "POST", "/pair", body = mapOf("token" to token, "name" to "Pixel"))

    private fun poll(service: PairingService, poll: String) = request(service, "POST", "/poll", body = mapOf("poll" to poll)).json()

    @Test fun `Generate gives a QR holding host, port, fingerprint and a token that a new Generate replaces`() = withService { service ->
        val invite = service.newInvite()
        // Encoded as the Devices page draws it, then read back as the phone's camera would.
        val matrix = QRCodeWriter().encode(invite.encode(), BarcodeFormat.QR_CODE, 0, 0, mapOf(EncodeHintType.MARGIN to 4))
        // Each QR module becomes a 4×4 pixel block: for a 25-module matrix, side is 100 and pixel
        // 205 maps to column 205 % 100 / 4 = 1, row 205 / 100 / 4 = 0; black is opaque 0xFF000000
        // and -1 is opaque white.
        val side = matrix.width * 4
        val pixels = IntArray(side * side) { if (matrix[it % side / 4, it / side / 4]) 0xFF000000.toInt() else -1 }
        val json = JsonParser.parseString(QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(side, side, pixels)))).text).asJsonObject
        assertEquals(listOf("127.0.0.1", service.port.toString(), service.fingerprint, invite.token), listOf("host", "port", "fingerprint", "token").map { json[it].asString })
        // The countdown runs from at most five minutes.
        assertTrue(json["expires"].asLong - System.currentTimeMillis() in 1..300_000)
        // Making a second invite voids the first, whose token now gets 401 while the new one
        // pairs.
        val second = service.newInvite()
        assertEquals(401, pair(service, invite.token).status)
        assertEquals(200, pair(service, second.token).status)
    }

    @Test fun `phone pairs with the invite, the user approves the shown code, the session is connected`() = withService { service ->
        val reply = pair(service, service.newInvite().token).json()
        val code = reply["code"].asString
        assertTrue(code.matches(Regex("\\d{6}")))
        // The pending request carries the phone's name and the same code and expiry that /pair
        // returned.
        assertEquals(PendingDevice("Pixel", code, reply["expires"].asLong), service.state.pending())
        assertEquals("pending", poll(service, reply["poll"].asString)["status"].asString)
        service.state.approve()
        val approved = poll(service, reply["poll"].asString)
        assertEquals("approved", approved["status"].asString)
        val status = request(service, "GET", "/status", approved["session"].asString).json()
        assertEquals(listOf("connected", service.serverName), listOf(status["status"].asString, status["pc"].asString))
        // The session is handed out once.
        assertEquals("expired", poll(service, reply["poll"].asString)["status"].asString)
    }

    @Test fun `a paired device is listed, counts as connected once it calls, and removing it ends its session`() = withService { service ->
        val session = ServiceTestClient.pair(service, "Pixel")
        val device = service.state.devices().single()
        assertEquals("Pixel", device.name)
        // A session from plain pairing has a finite expiry; remembered devices are the ones listed
        // with Long.MAX_VALUE.
        assertNotEquals(Long.MAX_VALUE, device.expires)
        // Being paired is not enough to count as connected; the first authenticated request below
        // is.
        assertTrue(service.state.connectedDevices().isEmpty())
        assertEquals(200, request(service, "GET", "/status", session).status)
        assertEquals(listOf(device), service.state.connectedDevices())
        service.revokeDevice(device.id)
        assertEquals(401, request(service, "GET", "/status", session).status)
        // Revocation also shuts the file routes, not only /status.
        assertEquals(401, request(service, "POST", "/files/list", session, mapOf("path" to "")).status)
        assertTrue(service.state.devices().isEmpty() && service.state.connectedDevices().isEmpty())
    }

    @Test fun `an invite is single use, one request waits at a time, rejection and cancelling are final`() = withService { service ->
        assertEquals(401, pair(service, "none-generated").status)
        val token = service.newInvite().token
        assertEquals(401, pair(service, "wrong").status)
        val first = pair(service, token).json()["poll"].asString
        service.state.reject()
        assertEquals("rejected", poll(service, first)["status"].asString)
        assertNull(service.state.pending())
        // After a rejection the same token cannot be used again.
        assertEquals(401, pair(service, token).status)
        assertEquals(200, pair(service, service.newInvite().token).status)
        // While the request paired just above still waits, pairing with yet another new invite is
        // refused.
        assertEquals(401, pair(service, service.newInvite().token).status)
        // Clears the waiting request before the cancellation check.
        service.state.reject()
        val cancelled = service.newInvite().token
        service.state.cancelInvite()
        assertEquals(401, pair(service, cancelled).status)
    }

    @Test fun `a peer without a session gets 90 requests a minute, a session is not limited`() = withService { service ->
        // Pairing itself makes two unauthenticated requests (/pair and /poll).
        val session = ServiceTestClient.pair(service)
        // The 2 pairing requests plus these 88 make 90 from the same peer; a wrong session counts
        // as none, so the 91st, below, gets 429 while the real session still gets through.
        repeat(88) { assertEquals(401, request(service, "GET", "/status", "not-a-session").status) }
        assertEquals(429, request(service, "GET", "/status").status)
        assertEquals(200, request(service, "GET", "/status", session).status)
    }
}
